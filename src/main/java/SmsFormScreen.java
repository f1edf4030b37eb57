/*
 * Drives a small state machine that lets the player send a fixed text by SMS: a confirm menu, a
 * native phone-number form, a sending screen, and a sent, failed or empty-number screen. The game
 * loop calls processState each frame with a key code. On its first call it builds one Menu per
 * state. Each later call either makes the current state's menu active or acts on that menu's
 * selection. The form's commands arrive through commandAction, which only changes state;
 * processState acts on that change on its next call. All state is static and shared, so reset
 * wipes it when the flow ends.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsFormScreen implements Runnable, CommandListener {

	/**
	 * One menu per state index 0 to 5, built on the first processState call and dropped by reset;
	 * menu 1 is built but the native form stands in for it.
	 */
	private static Menu[] menuScreens;

	static Menu currentScreen;

	private static String phoneNumber;

	static String message;

	private static String title;

	/**
	 * Values -1 to 5 as processState uses them: -1 cancelled, 0 confirm, 1 form, 2 sending, 3
	 * sent, 4 send failed, 5 empty number.
	 */
	private static int state = 0;

	private static Form smsForm;

	private static TextField phoneField;

	private static Command sendCommand;

	private static Command cancelCommand;

	private static SmsFormScreen instance;

	private static MessageConnection connection;

	/**
	 * Returns 0 while the flow goes on, 1 once the sent screen is confirmed, and 2 when the player
	 * declines, cancels the form or confirms the failure screen; any nonzero result clears all
	 * state.
	 */
	public static int processState(int keyCode) {
		TextMessage textMessage = null;
		int[] selection = null;
		GameMidlet.skipFrame = true;
		int result = 0;
		if (state == -1) {
			reset();
			return 2;
		} else {
			if (menuScreens == null) {
				if (title == null) {
					title = Resources.getLocalizedText(189);
				}

				// Menu 1 gets no text or commands, and menu 2 gets text but no commands, since it
				// only waits for the send that follows.
				menuScreens = new Menu[6];

				for (int i = 0; i < 6; ++i) {
					String text = null;
					int firstParam = -1;
					int secondParam = -1;
					if (i == 0) {
						text = title;
						firstParam = 1;
						secondParam = 5;
					}

					if (i == 2) {
						text = Resources.getLocalizedText(191);
					}

					if (i == 3) {
						text = Resources.getLocalizedText(192);
						firstParam = 1;
					}

					if (i == 4) {
						text = Resources.getLocalizedText(194);
						firstParam = 1;
					}

					if (i == 5) {
						text = Resources.getLocalizedText(193);
						firstParam = 1;
					}

					menuScreens[i] = GameMidlet.instance.createScreenState();
					menuScreens[i].setLayout(1, 1, 0);
					menuScreens[i]
							.addTitle(Resources.getLocalizedText(34), null, 1);
					menuScreens[i].addItem(0, 1, text, (Image[]) null, 0);
					menuScreens[i].setSize(
							Resources.canvasInstance.getWidth(),
							Resources.canvasInstance.getHeight());
					if (firstParam != -1) {
						menuScreens[i].setCommand(firstParam, 0);
					}

					if (secondParam != -1) {
						menuScreens[i].setCommand(secondParam, 1);
					}
				}
			}

			// A menu is read only after it has been made current, so each new state shows its
			// screen for one call first; for state 2 this draws the sending text before the
			// blocking send below.
			if (currentScreen != null && currentScreen == menuScreens[state]) {
				if (state == 2) {
					try {
						// A null or empty number skips sending and leads to the empty-number
						// screen.
						if ((phoneNumber = phoneField.getString()) != null
								&& !phoneNumber.equals("")) {
							Resources.clearFileCache();
							textMessage = (TextMessage) (connection = (MessageConnection) Connector
									.open("sms://" + phoneNumber))
									.newMessage("text");
							textMessage.setAddress("sms://" + phoneNumber);
							textMessage.setPayloadText(message);
							connection.send(textMessage);
							state = 3;
						} else {
							state = 5;
						}
					} catch (Exception sendError) {
						// Any failure while opening or sending leads to the failure screen.
						state = 4;
					} finally {
						// Errors on close are ignored so the state chosen above stands.
						try {
							connection.close();
							connection = null;
						} catch (Exception ignored) {
						}

					}
				} else if ((selection = currentScreen.tick(keyCode)) != null) {
					if (state == 0) {
						// Command 5 on the confirm menu declines; any other selection moves on to
						// the form.
						if (selection[1] == 5) {
							result = 2;
						} else {
							state = 1;
						}
					}

					if (state == 3) {
						result = 1;
					}

					if (state == 4) {
						result = 2;
					}

					// currentScreen is still set here, so the next call rebuilds the form with an
					// empty field for another try.
					if (state == 5) {
						state = 1;
					}
				}
			} else if (state == 1) {
				// Clearing currentScreen makes the form get built only once; while it shows, calls
				// do nothing until commandAction changes state.
				if (currentScreen != null) {
					currentScreen = null;
					Resources.clearSoftKeys();
					Resources.setAppStarted(false);
					// Uses the MIDP phone-number constraint with room for 15 characters.
					phoneField = new TextField(Resources.getLocalizedText(190), "", 15, 3);
					smsForm = new Form(Resources.getLocalizedText(34));
					smsForm.append(phoneField);
					smsForm.append(message);
					sendCommand = new Command(Resources.getLocalizedText(195), 1, 0);
					smsForm.addCommand(sendCommand);
					cancelCommand = new Command(Resources.getLocalizedText(55), 2, 0);
					smsForm.addCommand(cancelCommand);
					if (instance == null) {
						instance = new SmsFormScreen();
					}

					smsForm.setCommandListener(instance);
					GameMidlet.showScreen(smsForm);
				}
			} else {
				(currentScreen = menuScreens[state]).reset();
			}

			if (result != 0) {
				reset();
			}

			return result;
		}
	}

	private static void reset() {
		Resources.clearSoftKeys();
		state = 0;
		menuScreens = null;
		currentScreen = null;
		message = null;
		title = null;
		sendCommand = null;
		cancelCommand = null;
		smsForm = null;
		phoneField = null;
		instance = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Ignored outside the form state; Send moves to sending, any other command cancels, and
		// the next processState call acts on the change.
		if (state == 1) {
			if (command == sendCommand) {
				state = 2;
			} else {
				state = -1;
			}

			Resources.setAppStarted(true);
		}

	}

	/**
	 * Sets the message text sent by SMS; reset clears it, so it is set again before each run.
	 */
	public static void setTitle(String text) {
		message = text;
	}

	public static void handleKey(int key, int type) {
		if (currentScreen != null) {
			currentScreen.handleKey(key, type);
		}
	}

	public static void draw(Graphics g) {
		if (currentScreen != null) {
			currentScreen.draw(g, 0, 0);
		}
	}

	public final void run() {
	}
}
