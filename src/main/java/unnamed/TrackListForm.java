/*
 * Lists the recorded GPX tracks and acts on the selected one: show it on the map at a zoom that
 * fits its extent, rename it, delete its file, or upload it to a server. If TrackRecorder has not
 * loaded its list yet, a wait alert stays up while a 50 ms repeating timer polls for it. Uploads
 * go through an HttpLoader whose fields are built in onCommand and canHandle. onRequestComplete
 * then reads the server's answer and, on success, rewrites the file after marking the track
 * uploaded. Every action reads the track at the list's selected index, so the list order must
 * match TrackRecorder.getTracks().
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import yandexmaps.YandexMapsMidlet;

public final class TrackListForm extends Screen implements EventListener, CommandListener2 {
   private ListView trackList;
   private MenuItem menuCommand;
   private MenuItem showOnMapCommand;
   private MenuItem uploadCommand;
   private MenuItem renameCommand;
   private MenuItem deleteCommand;
   private MessageScreen uploadForm;
   private Screen waitAlert;
   private int timerId;

   /**
    * The five commands name this screen as their listener, and the list reports selection events
    * back here through handleEventWithCode.
    */
   public TrackListForm() {
      super("Треки");
      this.menuCommand = new MenuItem(this);
      this.showOnMapCommand = new MenuItem(this);
      this.uploadCommand = new MenuItem(this);
      this.renameCommand = new MenuItem(this);
      this.deleteCommand = new MenuItem(this);
      new MenuItem(this);
      FormManager.positionFullWidth(this);
      this.trackList = new ListView();
      this.setContent(this.trackList);
      this.trackList.setListener(this);
      this.layoutItem(this.trackList);
      this.setBackCommandLabel("Закрыть");
   }

   /**
    * Adds the screen first, then either fills the list at once or shows a wait alert and starts
    * loading; onTimer finishes that second path.
    */
   public final void open() {
      FormManager.instance.addElement(this);
      if (TrackRecorder.getTracks() == null) {
         this.waitAlert = FormManager.createAlert((String)null, "\nПодождите, идет чтение списка треков.\n ", true);
         this.waitAlert.backColor = Theme.bgHighlight;
         Screen alert = this.waitAlert;
         FormManager.instance.addElement(alert);
         this.timerId = MapCanvas.getInstance().scheduleRepeating(this, 50);
         TrackRecorder.startIfIdle();
      } else {
         this.refreshTrackList();
      }
   }

   /**
    * Returns true only when at least one track exists and no touch input has been seen. In that
    * case it also puts the menu command on the left soft key.
    */
   public final boolean isFocusable() {
      if (TrackRecorder.getTracks() != null && TrackRecorder.getTracks().length > 0 && !MapCanvas.firstTouchDone) {
         SoftKeyController.getInstance().setLeftCommand(this.menuCommand, "Меню", -1, true);
         return true;
      } else {
         return false;
      }
   }

   public final void handleEvent(ListView list) {
   }

   public final void handleEventWithCode(ListView list, int code) {
      this.showTrackMenu();
   }

   /**
    * Fires every 50 ms until the list is loaded. It then removes the alert, cancels its own timer
    * and fills the list.
    */
   public final void onTimer(int id, int arg) {
      if (id == this.timerId && TrackRecorder.getTracks() != null) {
         FormManager.instance.removeElement(this.waitAlert);
         this.waitAlert = null;
         MapCanvas.getInstance().removeTask(this.timerId);
         this.refreshTrackList();
      }

   }

   public final void onCommand(MenuItem item) {
      if (item == this.menuCommand) {
         // The menu opens only with a selection, because every menu action indexes the tracks by
         // it.
         if (this.trackList.getSelectedIndex() != -1) {
            this.showTrackMenu();
         }
      } else if (item == this.showOnMapCommand) {
         int index = this.trackList.getSelectedIndex();
         // The form leaves the screen before the track loads, so any error is reported on the map
         // screen.
         FormManager.instance.removeElement(this);

         try {
            TrackRecorder.selectedTrack = TrackRecorder.getTracks()[index];
            TrackRecorder.selectedTrack.readTrack(true);
            int startShift = Images.getInstance().getZoomShift();
            int maxZoom = Images.getInstance().getZoomSteps();
            Images.getInstance();
            int zoomBase = Images.getMaxZoom();
            TrackData track = TrackRecorder.selectedTrack.track;
            long spanX = track.maxX - track.minX;
            long spanY = track.maxY - track.minY;
            // The larger span is compared with the matching screen side: the width when the track
            // is wider than tall, otherwise the height.
            long span = Math.max(spanX, spanY);
            short screenSize = spanX > spanY ? MapCanvas.width : MapCanvas.height;
            // find the shift at which the track span just fits the screen size
            int shift = startShift;
            // Example: with span 5000 and side 240, starting from shift 2 the first loop steps to
            // 5, since 5000 >> 5 = 156 < 240. Starting from shift 5, the second loop stops at 4
            // (312 > 240) and steps back to 5. The shift >= 0 test prevents a negative shift count
            // and leaves 0 when even the unshifted span fits.
            if (span >> startShift > screenSize) {
               shift--;
               do {
                  ++shift;
               } while(span >> shift >= screenSize);
            } else {
               shift++;
               do {
                  --shift;
               } while(shift >= 0 && span >> shift <= screenSize);
               shift++;
            }

            // Each extra shift step lowers the zoom by one. The result is capped at getZoomSteps
            // and has no lower bound here.
            int zoom = zoomBase - shift;
            if (zoom > maxZoom) {
               zoom = maxZoom;
            }

            TrackData bounds = TrackRecorder.selectedTrack.track;
            long[] box = {bounds.minX, bounds.minY, bounds.maxX, bounds.maxY};
            // Midpoint as min plus half the span: x from 100 to 301 gives 100 + 201 / 2 = 200 with
            // integer division.
            Point center = new Point(box[0] + (box[2] - box[0]) / 2L, box[1] + (box[3] - box[1]) / 2L);
            Images.getInstance().centerOnZoom(center, zoom);
         } catch (SecurityException e) {
            MapScreen.getInstance().showMessage("Ошибка", "Загрузка трека прервана из-за ошибки при работе с файловой системой!");
         } catch (IOException e) {
            MapScreen.getInstance().showMessage("Ошибка", "Ошибка при работе с файлом трека.");
         }
      } else if (item == this.deleteCommand) {
         // The file is deleted from storage only if it exists. The track is then dropped from
         // TrackRecorder's list before the list is rebuilt.
         int index = this.trackList.getSelectedIndex();
         if ("Да" == FormManager.instance.showChoice("Информация", "Трек будет удален. Продолжить?", "Да", "Отменить")) {
            try {
               GpxFile track = TrackRecorder.getTracks()[index];
               FileConnection connection = null;

               try {
                  connection = (FileConnection)Connector.open(GpxFile.trackPath(track.fileName));
                  if (connection.exists()) {
                     connection.delete();
                  }
               } finally {
                  try {
                     connection.close();
                  } catch (Exception e) {
                  }

               }

               TrackRecorder.removeTrack(track);
               this.refreshTrackList();
            } catch (IOException e) {
               MapScreen.getInstance().showMessage("Ошибка", "Ошибка при работе с файлом трека.");
            }
         }
      } else if (item == this.renameCommand) {
         int index = this.trackList.getSelectedIndex();
         GpxFile track = TrackRecorder.getTracks()[index];
         StringBuffer prompt = new StringBuffer();
         prompt.append("Название трека");
         prompt.append("\n<input>");
         // A null result means the prompt was cancelled and nothing changes. After a rename the
         // recorder re-sorts its tracks before the list is rebuilt, so indexes match again.
         String newName = promptText(track.fileName, "Название трека");
         if (newName != null) {
            try {
               track.rename(newName);
               TrackRecorder.sortTracks();
               this.refreshTrackList();
            } catch (Exception e) {
               MapScreen.getInstance().showMessage("Ошибка", "Ошибка при работе с файлом трека.");
            }
         }
      } else if (item == this.uploadCommand) {
         // Uploading needs a session; without one the command does nothing.
         if (!YandexMapsMidlet.canUseSession()) {
            return;
         }

         StringBuffer url = new StringBuffer();
         url.append(StartupConfig.defaultHost);
         url.append("/uploadtrack");
         // The request carries the device uuid and auth token. The track itself is attached later
         // in canHandle, and this screen receives the loader's callbacks.
         HttpLoader loader = new HttpLoader(url.toString(), this, (byte)40);
         loader.addField("uuid", "text/plain", StartupConfig.uuid.getBytes());
         loader.addField("token", "text/plain", AuthManager.getToken().getBytes());
         loader.useProxy = true;
         this.uploadForm = new DownloadTask(this, loader, "Загрузка трека");
         this.uploadForm.show();
      } else {
         super.onCommand(item);
      }
   }

   private void showTrackMenu() {
      Menu menu = new Menu();
      menu.addItem(new MenuItem2(this.showOnMapCommand, "Показать на карте", -1));
      MenuItem2 uploadItem = new MenuItem2(this.uploadCommand, "Загрузить в \"Мои Карты\"", -1);
      // Upload is listed but disabled when no auth token is stored.
      uploadItem.setEnabled(AuthManager.hasToken());
      menu.addItem(uploadItem);
      menu.addItem(new MenuItem2(this.renameCommand, "Переименовать", -1));
      menu.addItem(new MenuItem2(this.deleteCommand, "Удалить", -1));
      menu.onDestroy();
      // On touch devices the menu opens next to the list. Otherwise it opens at the bottom left.
      if (MapCanvas.firstTouchDone) {
         menu.positionNear(this.trackList);
      } else {
         menu.showPopup();
      }

   }

   public final void onProgress(HttpLoader loader) {
   }

   public final void onRequestComplete(HttpLoader loader) {
      // Branches on the code parsed from the server reply. 0 asks the user to log in again and 1
      // reports the login in use on another device. 2 and 10 count as success, 11 and 12 report
      // that the track was refused, and any other value shows a generic failure.
      switch(TrackRecorder.getInstance().parseUploadResponse(loader.getData())) {
      case 0:
         ClubMoodManager.destroy();
         LoginScreen.login("Ошибка", "Требуется повторная авторизация.\nАвторизоваться?");
         return;
      case 1:
         ClubMoodManager.destroy();
         Screen.confirmOk("Ошибка", "Этот логин используется на другом устройстве.");
         return;
      case 2:
      case 10:
         try {
            GpxFile track = TrackRecorder.getTracks()[this.trackList.getSelectedIndex()];
            // The flag is set before writeHeader runs, and it stays set in memory even if the file
            // work below fails.
            if (!track.uploaded) {
               track.uploaded = true;
               FileConnection source = (FileConnection)Connector.open(GpxFile.trackPath(track.fileName));
               FileConnection temp = null;
               InputStream in = null;
               OutputStream out = null;

               try {
                  if (source.exists()) {
                     // The new copy is built in a file named temp. A leftover temp file is deleted
                     // and its connection reopened before create.
                     temp = (FileConnection)Connector.open(GpxFile.trackPath("temp"));
                     if (temp.exists()) {
                        temp.delete();
                        temp.close();
                        temp = (FileConnection)Connector.open(GpxFile.trackPath("temp"));
                     }

                     temp.create();
                     out = temp.openOutputStream();
                     track.writeHeader(out);
                     in = source.openInputStream();
                     // skip the old header, which ends at the second '>'
                     int count = 0;
                     int read;
                     do {
                        read = in.read();
                        if (read == -1) {
                           throw new EOFException();
                        }
                     } while(read != 62 || ++count != 2);

                     // The rest of the file, after the freshly written header, is copied unchanged
                     // in 4 KB chunks.
                     byte[] buffer = new byte[4096];

                     int length;
                     while((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                     }

                     in.close();
                     // The original is deleted only once the copy is complete, and then the temp
                     // file takes its GPX name.
                     source.delete();
                     source.close();
                     temp.rename(GpxFile.gpxFileName(track.fileName));
                  }
               } finally {
                  // Each close is wrapped separately so that one failing close, or a connection
                  // never opened on this path, does not skip the others.
                  try {
                     in.close();
                  } catch (Exception e) {
                  }

                  try {
                     out.close();
                  } catch (Exception e) {
                  }

                  try {
                     temp.close();
                  } catch (Exception e) {
                  }

                  try {
                     source.close();
                  } catch (Exception e) {
                  }

               }
            }

            this.refreshTrackList();
         } catch (SecurityException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Shown once the rewrite block ends, even when an IOException was only printed.
         FormManager.instance.showChoice("Информация", "Трек отправлен в \"Мои карты\".", "ОK", (String)null);
         return;
      case 11:
         FormManager.instance.showChoice("Ошибка", "Неверный формат трека.", "ОK", (String)null);
         return;
      case 12:
         FormManager.instance.showChoice("Ошибка", "Этот трек не может быть отправлен в \"Мои карты\"", "ОK", (String)null);
         return;
      default:
         FormManager.instance.showChoice("Ошибка", "Трек отправить не удалось. Попробуйте позже.", "ОK", (String)null);
      }
   }

   public final void onRequestError(int code, HttpLoader loader) {
      FormManager manager = FormManager.instance;
      String message = NetworkWorker.errorText(code);
      manager.showChoice("Ошибка", message, "ОK", (String)null);
   }

   public final boolean handleStream(HttpLoader loader, int length, InputStream stream) {
      return false;
   }

   /**
    * Attaches the selected track's bytes, compressed, as the data field, plus its file name.
    * Returns false once both fields are added. Returns true when the file cannot be read or
    * compression fails, freeing memory first on OutOfMemoryError.
    */
   public final boolean canHandle(HttpLoader loader) {
      byte[] data = null;
      String name = null;

      try {
         GpxFile track = TrackRecorder.getTracks()[this.trackList.getSelectedIndex()];
         data = track.readBytes();
         name = track.fileName;
      } catch (SecurityException e) {
         MapScreen.getInstance().showMessage("Ошибка", "Загрузка трека прервана из-за ошибки при работе с файловой системой!");
      } catch (IOException e) {
         MapScreen.getInstance().showMessage("Ошибка", "Ошибка при работе с файлом трека.");
      }

      if (data != null) {
         try {
            loader.addField("data", "application/gzip", Downloader.compress(data));
            loader.addField("name", "text/plain", name.getBytes());
            return false;
         } catch (OutOfMemoryError e) {
            AppConfig.freeMemory();
            return true;
         } catch (Exception e) {
            System.out.println("Exception");
            return true;
         }
      } else {
         return true;
      }
   }

   public final void onComplete(HttpLoader loader) {
   }

   /**
    * Rebuilds the list from scratch in TrackRecorder's order so list indexes equal track indexes.
    * Uploaded tracks get bold markup around their name.
    */
   private void refreshTrackList() {
      this.trackList.clear();
      GpxFile[] tracks = TrackRecorder.getTracks();
      int count = tracks.length;

      for(int i = 0; i < count; ++i) {
         String text;
         if (tracks[i].uploaded) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<b>").append(tracks[i].fileName).append("</b>");
            text = buffer.toString();
         } else {
            text = tracks[i].fileName;
         }

         TextItem textItem = new TextItem();
         textItem.setText(text);
         textItem.selectable = true;
         this.trackList.addChild(textItem);
      }

      this.trackList.onDestroy();
   }
}
