/*
 * Drives the running app through one pin's life from the map. A pin is set at a point reached by
 * holding arrow keys, then checked in Favorites, shown on the map with its address card, renamed
 * and deleted. The helper pin looks a pin up by title, and pinMenu opens the pin list and that
 * pin's menu. The steps depend on their order: the rename needs the pin to exist, and the deletion
 * uses the new name. A new Favorites is read beside the shared instance to check what is read back
 * as at a start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PhoneRun.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pins as the user sets them from "Мои карты": put at a point picked on the map with a name,
 * listed, shown on the map with their address, renamed, deleted, and read back as at a start.
 */
public class PinsTest {
    @BeforeClass
    public static void start() throws Exception {
        PhoneRun.toMap();
    }

    /** The pin of that name, or null. */
    static TrackInfo pin(Favorites favorites, String name) {
        // Returns the first pin whose title equals the name, so with duplicate titles the lowest
        // index wins; the await conditions treat null as not there yet.
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.getFavorite(i).title.equals(name)) {
                return favorites.getFavorite(i);
            }
        }
        return null;
    }

    /** Opens the pin list and the menu of the pin of that name. */
    static void pinMenu(final String name) throws Exception {
        menu("Мои карты", "Метки...");
        await("the pin " + name + " listed", () -> PhoneRun.top() instanceof MarkListScreen && listed(name) >= 0);
        ((ListView) ((Screen) PhoneRun.top()).content).selectIndex(listed(name));
        // The left soft key opens the menu of the row just selected.
        PhoneRun.key(PhoneRun.SOFT_LEFT);
        await("the pin menu", () -> PhoneRun.top() instanceof Menu);
    }

    @Test
    public void pinIsSetListedShownRenamedDeletedAndKept() throws Exception {
        final Images map = Images.getInstance();
        menu("Мои карты", "Поставить метку...");
        await("the point picker", () -> text(PhoneRun.top()).indexOf("Выберите точку на карте") >= 0);
        Point from = map.getCenter();
        for (int key : new int[] {PhoneRun.RIGHT, PhoneRun.DOWN}) {
            // held for a while: the map scrolls while an arrow is down
            hold(key, 250);
        }
        // A one-element array lets the lambda keep the centre seen at the previous poll.
        final Point[] last = {from};
        // The first poll can never pass, since it needs now.x both greater than and equal to
        // from.x; the map counts as stopped once two reads 300 ms apart match and both lie right
        // of and below the start.
        await("the map moved and stopped", () -> {
            Point now = map.getCenter(), before = last[0];
            last[0] = now;
            Thread.sleep(300);
            return now.x > from.x && now.y > from.y && now.x == before.x && now.y == before.y;
        });
        final Point at = map.getCenter();
        PhoneRun.key(PhoneRun.SOFT_LEFT);
        enter("Введите имя метки", "дача");
        await("the pin", () -> pin(Favorites.getInstance(), "дача") != null);
        TrackInfo pin = pin(Favorites.getInstance(), "дача");
        // The tolerance is 2 shifted by the zoom shift, e.g. 16 when the shift is 3.
        assertEquals(at.x, pin.point.x, 2 << map.getZoomShift());
        assertEquals(at.y, pin.point.y, 2 << map.getZoomShift());
        // The stored shape, turned back into a map point, must agree with the pin's point on y
        // within half that tolerance.
        assertEquals(Mercator.toPoint(pin.shape).y, pin.point.y, 1 << map.getZoomShift());

        // Moving the centre back to the start makes the show command move the map for real.
        map.centerOnZoom(new Point(from), map.getZoom());
        pinMenu("дача");
        pick("Показать на карте");
        await("the map at the pin", () -> PhoneRun.top() instanceof MapScreen
                && Math.abs(map.getCenter().x - pin.point.x) < 2 << map.getZoomShift()
                && Math.abs(map.getCenter().y - pin.point.y) < 2 << map.getZoomShift());
        await("its balloon", () -> MapControl.instance.selected != null && MapControl.instance.selected.kind == 6);
        PhoneRun.key(PhoneRun.FIRE);
        await("its card with the address", () -> PhoneRun.top() instanceof LabelCard
                && text(PhoneRun.top()).indexOf("улица") >= 0);
        // The next pinMenu starts again from the map.
        home();

        pinMenu("дача");
        pick("Переименовать");
        enter("Имя метки", "сад");
        await("the list with the new name", () -> PhoneRun.top() instanceof MarkListScreen && listed("сад") >= 0);
        // A freshly read Favorites must hold the renamed pin with the same exact coordinates,
        // index and path, so the rename changes only the title.
        TrackInfo kept = pin(new Favorites(), "сад");
        assertEquals("the pin read back as at a start", pin.shape.lat, kept.shape.lat, 0);
        assertEquals(pin.shape.lon, kept.shape.lon, 0);
        assertEquals(pin.index, kept.index);
        assertEquals(pin.path, kept.path);

        pinMenu("сад");
        pick("Удалить");
        // The left soft key confirms the prompt that contains "будет удалена".
        answer("будет удалена", PhoneRun.SOFT_LEFT);
        await("the pin gone from the list", () -> PhoneRun.top() instanceof MarkListScreen && listed("сад") < 0);
        assertEquals(null, pin(Favorites.getInstance(), "сад"));
        // The pin is gone both from the live list and from a freshly read one.
        assertEquals(null, pin(new Favorites(), "сад"));
        home();
    }
}
