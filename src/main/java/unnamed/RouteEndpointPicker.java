/*
 * Static helper that places the A and B points of a route through RouteNavigator. A request first
 * tries to place the point at once, at a pending point or at the map center. If that is refused,
 * it prompts for the other end with a hint chosen by touch use and screen class, and the chosen
 * button places the point at the current map center. The static fields keep the prompt and flags
 * between calls.
 */
package unnamed;

public final class RouteEndpointPicker {
	public static Screen prompt;
	public static boolean routeActive = false;
	private static boolean startRequested = false;
	private static boolean promptOpen = false;
	private static Point pendingStartPoint = null;

	public static void setPendingPoint(Point point) {
		pendingStartPoint = new Point(point);
	}

	public static void requestStartPoint() {
		if (RouteNavigator.isCreated() && !RouteNavigator.routeVisible) {
			RouteNavigator.getInstance().clearRoute();
			RouteNavigator.routeVisible = true;
		}

		startRequested = true;
		showPrompt(true);
	}

	public static void requestEndPoint() {
		if (RouteNavigator.isCreated() && !RouteNavigator.routeVisible) {
			RouteNavigator.getInstance().clearRoute();
			RouteNavigator.routeVisible = true;
		}

		// Sets the same flag as a start request, so both kinds of request try an immediate
		// placement before prompting.
		startRequested = true;
		showPrompt(false);
	}

	public static void refreshPrompt() {
		showPrompt(true);
	}

	private static void showPrompt(boolean start) {
		RouteNavigator routeNavigator = RouteNavigator.getInstance();
		Point point = null;
		// A pending point is used once and cleared, even when no placement is tried.
		if (pendingStartPoint != null) {
			point = new Point(pendingStartPoint);
			pendingStartPoint = null;
		}

		if (point == null) {
			point = Images.getInstance().getCenter();
		}

		if (startRequested) {
			startRequested = false;
			if (start && routeNavigator.setStartPoint(point)) {
				FormManager.instance.removeElement(prompt);
				routeActive = false;
				prompt = null;
				return;
			}

			if (!start && routeNavigator.setEndPoint(point)) {
				FormManager.instance.removeElement(prompt);
				routeActive = false;
				prompt = null;
				return;
			}

			// A refused point switches the prompt to the other end: a rejected start point leads
			// to the prompt for point B.
			start = !start;
		}

		if (MapCanvas.firstTouchDone) {
			prompt = Screen.createProgressForm(
					start ? "Выберите начало маршрута и нажмите \"Поставить А\""
							: "Выберите конец маршрута и нажмите \"Поставить Б\"");
		} else {
			switch (MapCanvas.screenClass) {
				case 1: {
					prompt = Screen.createProgressForm(
							start ? "<image=hotOK> - поставить начальную точку"
									: "<image=hotOK> - поставить конечную точку");
				} break;

				case 2: {
					prompt = Screen.createProgressForm(start
							? "<image=hotOK> - поставить точку А, <image=hot0> - найти меня,\n<image=hot4> - поиск, <image=hot5> - метки"
							: "<image=hotOK> - поставить точку Б, <image=hot0> - найти меня,\n<image=hot4> - поиск, <image=hot5> - метки");
				} break;

				case 3: {
					prompt = Screen.createProgressForm(start
							? "<image=hotOK> - поставить начальную точку, <image=hot0> - найти меня,\n<image=hot4> - поиск, <image=hot5> - метки"
							: "<image=hotOK> - поставить конечную точку, <image=hot0> - найти меня,\n<image=hot4> - поиск, <image=hot5> - метки");
				}
			}
		}

		String label = start ? "Поставить А" : "Поставить Б";
		prompt.overlayEnabled = true;
		// promptOpen blocks a nested alert, so a call made while one is shown only rebuilds
		// prompt.
		if (!promptOpen) {
			promptOpen = true;
			String choice = FormManager.instance.showAlertWithChoice(prompt, label, "Отменить");
			promptOpen = false;
			if (choice != null) {
				if (label.equals(choice)) {
					RouteNavigator.routeVisible = true;
					if (routeActive) {
						routeActive = false;
						routeNavigator.clearRoute();
					}

					Point point2 = Images.getInstance().getCenter();
					// If the map-center point is refused, the prompt for the other end is shown
					// instead.
					if (start && !routeNavigator.setStartPoint(point2)) {
						showPrompt(false);
					}

					if (!start && !routeNavigator.setEndPoint(point2)) {
						showPrompt(true);
					}
				} else if (choice.equals("Отменить")) {
					routeNavigator.clearRoute();
					routeNavigator.stopRoute();
				}
			}

			routeActive = false;
			prompt = null;
		}
	}
}
