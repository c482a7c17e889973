/*
 * Builds MIDP input forms of several kinds, picked by a type byte, and handles their commands. On
 * submit it reads the fields and either writes the values into static state of MainScreen,
 * GameScreen and GameManager or sends them through GameManager.sendCommand. The constructor
 * decides which fields and commands exist for a type, and commandAction switches on the same type.
 * The two switches must stay in step, since a branch that reads a field relies on the matching
 * constructor case having created it. Most paths end with GameMidlet.resumeGameCanvas, and chat
 * drafts kept in MainScreen are wiped by clearChatState after a send or cancel.
 */
package tortatro;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own CommandListener, registered at the end of the constructor, so one instance
 * owns both its widgets and the handling of their commands.
 */
public final class MenuForm extends Form implements CommandListener {

	/**
	 * Chooses both the layout built in the constructor and the branch taken in commandAction; it
	 * is only assigned in the constructor.
	 */
	private byte formType = 0;
	private Command okCommand;
	private Command smileCommand;
	private Command settingsCommand;
	private Command pasteCommand;
	private Command returnCommand;
	private Command backCommand;
	private Command confirmCommand;
	/**
	 * These text fields are shared across form types and hold different things per type:
	 * inputField is the number in type 1, the account in types 17 and 20 and the message in type
	 * 19. Any of them stays null for a type that does not create it.
	 */
	private TextField inputField;
	private TextField detailField;
	private TextField extraField;
	private TextField phoneField;
	/**
	 * Holds the gender choice in type 13; its selected index is what gets sent.
	 */
	private ChoiceGroup optionGroup = null;
	/**
	 * Created only by type 19; while it is non-null, every command first copies its selection back
	 * into MainScreen.craftCount.
	 */
	private ChoiceGroup soundGroup = null;
	private static boolean pending = false;

	/**
	 * For types 5, 11 and 13, fields holds the labels. Each label must be non-empty because its
	 * first character is read. A leading N makes that field numeric and is cut off in place, so
	 * the caller's array sees the stripped label. title only sets the form title.
	 */
	public MenuForm(byte type, String[] fields, String title) {
		super(title);
		this.formType = type;
		switch (this.formType) {
		case 1: {
			// Number input
			this.inputField = new TextField("Введите номер", null, 18, 2);
			this.append(this.inputField);
			// Command type 4 is Command.OK and type 2 is Command.BACK, both at priority 1.
			this.okCommand = new Command("Да", 4, 1);
			this.addCommand(this.okCommand);
			this.backCommand = new Command("Назад", 2, 1);
			this.addCommand(this.backCommand);
			break;
		}
		case 5:
		case 11:
			// Multi-field text input form
			int fieldCount = fields.length;
			// Constraint 0 is TextField.ANY and 2 is TextField.NUMERIC. For example, the label
			// "NAge" yields a numeric field labelled "Age".
			int inputType = 0;
			if (fields[0].charAt(0) == 'N') {
				inputType = 2;
				fields[0] = fields[0].substring(1);
			}
			// Field lengths come from GameManager.skillLevels by position, so that array needs at
			// least as many entries as labels passed, up to three.
			this.detailField = new TextField(fields[0], null,
					GameManager.skillLevels[0], inputType);
			this.append(this.detailField);
			// The labels nest, so a third field is only read when a second exists, and any labels
			// past the third are ignored.
			if (fieldCount > 1) {
				inputType = 0;
				if (fields[1].charAt(0) == 'N') {
					inputType = 2;
					fields[1] = fields[1].substring(1);
				}
				this.inputField = new TextField(fields[1], null,
						GameManager.skillLevels[1], inputType);
				this.append(this.inputField);
				if (fieldCount > 2) {
					inputType = 0;
					if (fields[2].charAt(0) == 'N') {
						inputType = 2;
						fields[2] = fields[2].substring(1);
					}

					this.extraField = new TextField(fields[2], null,
							GameManager.skillLevels[2], inputType);
					this.append(this.extraField);
				}
			}
			// Both commands here are Command.SCREEN (type 1), ordered by priority 1 then 2.
			this.okCommand = new Command("Да", 1, 1);
			this.backCommand = new Command("Назад", 1, 2);
			this.addCommand(this.okCommand);
			this.addCommand(this.backCommand);
			break;
		case 12:
			// Single confirmation (return to settings)
			this.confirmCommand = new Command("Да", 1, 1);
			this.addCommand(this.confirmCommand);
			break;
		case 13: {
			// Name input with gender selector
			int nameInputType = 0;
			if (fields[0].charAt(0) == 'N') {
				nameInputType = 2;
				fields[0] = fields[0].substring(1);
			}
			// The name is limited to 30 characters.
			this.detailField = new TextField(fields[0], null, 30, nameInputType);
			this.append(this.detailField);
			this.okCommand = new Command("Да", 1, 1);
			this.addCommand(this.okCommand);
			// Choice type 1 is EXCLUSIVE, so exactly one of the two entries is selected, giving
			// index 0 or 1.
			this.optionGroup = new ChoiceGroup("Пол", 1);
			this.optionGroup.append("Жен", null);
			this.optionGroup.append("Муж", null);
			this.append(this.optionGroup);
			break;
		}
		case 17:
			// Login form (account name + password)
			this.inputField = new TextField(
					"Введите номер счета (3-11 букв или цифр)",
					GameScreen.userId.equals("*") ? "" : GameScreen.loginName,
					11, 0);
			// Constraint 65536 is TextField.PASSWORD, which masks input up to 20 characters. It is
			// prefilled from the saved password unless userName is "*".
			this.extraField = new TextField(
					"Введите Ваш пароль: (6-8 букв или цифр)",
					GameScreen.userName.equals("*") ? "" : GameScreen.password,
					20, 65536);
			this.append(this.inputField);
			this.append(this.extraField);
			this.okCommand = new Command("Да", 4, 1);
			this.addCommand(this.okCommand);
			this.backCommand = new Command("Назад", 2, 1);
			this.addCommand(this.backCommand);
			break;
		case 18: {
			// Fighter name input
			this.inputField = new TextField("Введите имя Бойца :2-6 слова " + "(цифры,букв" + '\u044b' + " английские.)",
					null, 6, 0);
			this.append(this.inputField);
			this.okCommand = new Command("Да", 4, 1);
			this.addCommand(this.okCommand);
			this.backCommand = new Command("Назад", 2, 1);
			this.addCommand(this.backCommand);
			break;
		}
		case 19: {
			// Chat message input
			this.inputField = new TextField("Входное СМС:", MainScreen.cardNames[0], 40, 0);
			this.append(this.inputField);
			this.optionGroup = new ChoiceGroup("Быстрый вход:", 4);
			// The preset comes from craftCount, so craftCount must be 0 or 1 or setSelectedIndex
			// throws IndexOutOfBoundsException.
			this.soundGroup = new ChoiceGroup("Малый звук", 1);
			this.soundGroup.append("Не использовать", null);
			this.soundGroup.append("Использовать", null);
			this.soundGroup.setSelectedIndex(MainScreen.craftCount, true);
			// The sound choice is only shown in these states. It is created regardless, because
			// the handler reads its selection on every send.
			if ((MainScreen.activeTab == 0 && !MainScreen.isMenuOpen)
					&& (MainScreen.mode == -30 || (MainScreen.mode == -17 && MainScreen.pendingAction == 65))) {
				this.append(this.soundGroup);
			}

			// The private target is prefilled from the parked cardNames[1], or else from the last
			// chatTarget. It is always created because the handler reads it, but it is only shown
			// for tab 2 when not loading, or when the menu is open.
			this.detailField = new TextField("Личка объект:", MainScreen.cardNames[1] == null ? MainScreen.chatTarget
					: MainScreen.cardNames[1], 10, 0);
			if ((MainScreen.activeTab == 2 && !MainScreen.isLoading) || MainScreen.isMenuOpen) {
				this.append(this.detailField);
			}

			this.okCommand = new Command("Отправить", 4, 1);
			this.smileCommand = new Command("Смайлы", 2, 1);
			this.settingsCommand = new Command("Показ установки", 2, 2);
			this.pasteCommand = new Command("Вставить", 2, 3);
			this.returnCommand = new Command("Назад", 2, 4);
			this.addCommand(this.okCommand);
			this.addCommand(this.smileCommand);
			this.addCommand(this.settingsCommand);
			this.addCommand(this.pasteCommand);
			this.addCommand(this.returnCommand);
			break;
		}
		case 20:
			// Registration form (account, password, phone)
			this.inputField = new TextField(
					"Введите номер счета (3-11 букв или цифр)", null, 11, 0);
			// setString throws IllegalArgumentException if userId is longer than the field's
			// 11-character limit.
			this.inputField.setString(GameScreen.userId);
			this.append(this.inputField);
			this.detailField = new TextField(
					"Введите Ваш пароль: (6-8 букв или цифр)", null, 8, 0);
			this.append(this.detailField);

			this.extraField = new TextField(
					"Подтвердите пароль: (6-8 букв или цифр)", null, 8, 0);
			this.append(this.extraField);
			// The phone field is numeric, limited to 11 digits, and optional on submit.
			this.phoneField = new TextField(
					"Введите номер своего мобильного тел: " + "(чтобы получить премию)",
					null, 11, 2);
			this.append(this.phoneField);
			this.okCommand = new Command("Регистрация", 4, 1);
			this.addCommand(this.okCommand);
			this.backCommand = new Command("Назад", 2, 1);
			this.addCommand(this.backCommand);
			break;
		case 21:
			// Card recharge form
			this.inputField = new TextField("Введите номер карты:",
					MainScreen.cardNumber, MainScreen.getCardNumberLength(), 2);
			this.append(this.inputField);
			this.detailField = new TextField("Введите пароль:",
					MainScreen.cardPassword, MainScreen.getPasswordLength(), 2);
			this.append(this.detailField);
			// cardAccount is reset to the current user id every time this form is built, so the
			// third field always starts with that id.
			MainScreen.cardAccount = GameScreen.userId;
			this.extraField = new TextField("Зарядка внимание:",
					MainScreen.cardAccount, 20, 0);
			this.append(this.extraField);
			this.okCommand = new Command("Да", 4, 1);
			this.addCommand(this.okCommand);
			this.backCommand = new Command("Назад", 2, 1);
			this.addCommand(this.backCommand);
			break;
		}

		// Registered after all commands are added, so no command can fire before the fields exist.
		this.setCommandListener(this);
	}

	public static void logException(String msg, Throwable ex) {
	}

	// Handles all form commands
	public final void commandAction(Command cmd, Displayable displayable) {
		// This sync runs before any branch, so even Back keeps the sound choice.
		if (this.soundGroup != null)
			MainScreen.craftCount = this.soundGroup.getSelectedIndex();
		// Back on any form returns to the game canvas without reading any field.
		if (cmd == this.backCommand) {
			if (this.formType == 4)
				((Displayable) null).removeCommand(this.backCommand);
			GameMidlet.resumeGameCanvas();
			return;
		}
		switch (this.formType) {
		case 1:
			// Number input
			try {
				String numStr;
				if ((numStr = this.inputField.getString()) == null)
					GameMidlet.showAlert("Введите число.", 1000);
				// Non-numeric text, including blank input, makes parseInt throw
				// NumberFormatException. The catch below then shows an alert and leaves the form
				// open.
				int num = Integer.parseInt(numStr.trim());
				if (cmd == this.okCommand) {
					GameMidlet.resumeGameCanvas();
					// In mode -45 the number is clamped to 30..100, so 150 becomes 100 and 10
					// becomes 30. Every other mode passes it unclamped to the silver or copper
					// input, chosen by priceField.
					switch (MainScreen.mode) {
					default:
						if (MainScreen.priceField == 1)
							MainScreen.silverInput.onNumberInput(num);
						else
							MainScreen.copperInput.onNumberInput(num);
						break;
					case -45:
						if (num > 100)
							num = 100;
						else if (num < 30) {
							num = 30;
						}

						// cacheFlagA picks which input receives the clamped value; any other flag
						// drops it.
						switch (MainScreen.cacheFlagA) {
						default:
							break;
						case 16:
							MainScreen.buttonAction3.onNumberInput(num);
							break;
						case 19:
							MainScreen.amountInputA.onNumberInput(num);
							break;
						case 22:
							MainScreen.amountInputB.onNumberInput(num);
							break;
						case 25:
							MainScreen.buttonAction6.onNumberInput(num);
							break;
						}
						break;
					}
				}
				return;
			} catch (NumberFormatException nfe) {
				GameMidlet.showAlert("Введите номер!", 1000);
				return;
			}
		case 11:
		case 12:
			// Multi-field text submit or setup confirm
			if (cmd == this.confirmCommand) {
				GameMidlet.showSettings();
				return;
			}
			// Joins the trimmed fields with single spaces, so "a" and " b " become "a b". A null
			// detail string returns silently.
			StringBuffer input = null;
			String data;
			if (this.detailField.getString() != null) {
				data = this.detailField.getString().trim();
				input = new StringBuffer(data);
			}
			if (input == null)
				return;
			if (this.inputField != null) {
				data = null;
				if (this.inputField.getString() != null)
					data = this.inputField.getString().trim();
				input.append(' ').append(data);
			}
			if (this.extraField != null) {
				data = null;
				if (this.extraField.getString() != null)
					data = this.extraField.getString().trim();
				input.append(' ').append(data);

			}
			if (this.detailField.getString() == null) {
				GameMidlet.showAlert("Введите содержание!", 2000);
				return;
			} else {
				// The joined string goes out as an "ack" to serverTarget, and the canvas resumes
				// only after sending.
				GameManager.sendCommand("ack", "0",
						GameManager.serverTarget, input.toString(), null);
				GameMidlet.resumeGameCanvas();
				return;
			}
		case 13:
			// Send name + gender
			GameManager.sendCommand("ack", "0", GameManager.serverTarget,
					this.detailField.getString(), String.valueOf(this.optionGroup
							.getSelectedIndex()));
			GameMidlet.resumeGameCanvas();
			return;
		case 17:
			// Login confirm
			if (cmd == this.okCommand) {
				// The account must be non-blank and 3 to 11 characters long, with the length
				// measured on the untrimmed text.
				if (this.inputField.getString() == null || this.inputField.getString().trim().equals("")
						|| this.inputField.getString().length() < 3 || this.inputField.getString().length() > 11) {
					GameMidlet.showAlert("Убедитесь,"
							+ "что не ввели недопустимые символы или пробелы,"
							+ "длинна 3-11!", 3000);
					return;
				}
				// The password must be non-blank and between 3 and 8 characters long, untrimmed.
				if (this.extraField.getString() == null || this.extraField.getString().trim().equals("")
						|| this.extraField.getString().length() < 3 || this.extraField.getString().length() > 8) {
					GameMidlet.showAlert("Убедитесь,"
							+ "что не ввели недопустимые символы или пробелы,"
							+ "пароль длиной 6-8!", 3000);
					return;
				}
				// Both values are stored trimmed and lowercased before the login continues.
				GameMidlet.resumeGameCanvas();
				GameScreen.loginName = this.inputField.getString().trim().toLowerCase();
				GameScreen.password = this.extraField.getString().trim().toLowerCase();
				GameScreen.menuCursor = 2;
				return;
			}
			return;
		case 18:
			// Fighter name input
			if (cmd == this.okCommand) {
				String craftName;
				if ((craftName = this.inputField.getString()) == null)
					return;
				// The length limit of 2 to 6 counts any surrounding spaces, while only the stored
				// name is trimmed.
				if (craftName.trim().equals("") || craftName.length() < 2 || craftName.length() > 6) {
					GameMidlet.showAlert("Имя Бойца не может быть пустым!"
							+ "Содержать недопустимые символы!"
							+ " Длина имени 2-6!",
							2000);
					return;
				}
				// The name is applied only when a draft hero exists; otherwise the form stays
				// open.
				if (GameManager.draftHero != null) {
					GameManager.draftHero.name = this.inputField.getString().trim();
					MainScreen.widgets[0].setText("Да");
					GameMidlet.resumeGameCanvas();
				}

			}
			return;
		case 19: {
			// Main chat input (channel, target, message)
			int channel = MainScreen.activeTab;
			if (cmd == this.okCommand) {
				String target;
				String displayText;
				// Tab 2 is private chat and refuses to send without a target.
				if (((this.detailField.getString() == null) || (this.detailField.getString().equals(""))) && (channel == 2)) {
					GameMidlet.showAlert("Введите чат, объект!", 2000);
					return;
				}
				// A public message uses target "-1" and a tag chosen by tab. Tabs 0 and 1 share
				// "@3", and an unknown tab keeps "@0".
				if ((this.detailField.getString() == null) || (this.detailField.getString().trim().equals(""))) {
					target = "-1";
					String channelTag = "@0";

					switch (channel) {
					case 0:
						channelTag = "@3";
						break;
					case 1:
						channelTag = "@3";
						break;
					case 2:
						channelTag = "@8";
						break;
					case 3:
						channelTag = "@1";
						break;
					case 4:
						channelTag = "@5";
						break;
					default:
						break;
					}

					// The local echo line is decorated with the player's subLabel when one is set.
					if ((GameManager.playerSprite == null) || (GameManager.playerSprite.subLabel == null) || (GameManager.playerSprite.subLabel.equals(""))) {
						displayText = GameUtil.concatTrimmed(channelTag, GameScreen.playerName, ":", this.inputField.getString());
					} else {
						displayText = GameUtil.concatTrimmed("@9★", GameManager.playerSprite.subLabel, "★", channelTag, GameScreen.playerName, ":", this.inputField.getString());
					}
				} else {
					target = this.detailField.getString();
					channel = 2;
					displayText = GameUtil.concatTrimmed("Вы@1", this.detailField.getString(), "@0 Сказали:@8", this.inputField.getString());
				}

				// Nothing has been sent or changed before this point, so rejecting a blank message
				// leaves all state intact.
				if ((this.inputField.getString() == null) || (this.inputField.getString().trim().equals(""))) {
					GameMidlet.showAlert("Вы ввели пробелы или недопустимые символы,повторно введите!", 2000);
					return;
				}
				// Joins up to countNonNull(itemNames2) attached names with "|", so a and b give
				// "a|b". With nothing attached, "-1" is sent instead.
				StringBuffer slotBuffer = new StringBuffer();
				if (MainScreen.itemNames2[0] != null) {
					int slotCount = MainScreen.countNonNull(MainScreen.itemNames2);
					for (int slot = 0; slot < slotCount; ++slot) {
						if (slot == 0)
							slotBuffer.append(MainScreen.itemNames2[slot]);
						else
							slotBuffer.append(MainScreen.itemNames2[slot]);
						if (slot != slotCount - 1) {
							slotBuffer.append("|");
						}
					}
				}
				String slotData;
				if ((slotData = slotBuffer.toString()).equals(""))
					slotData = "-1";
				// When links are attached and craftCount is 1, only a toast is shown and nothing
				// is sent. The state reset below still runs.
				if ((MainScreen.itemNames2[0] != null) && (MainScreen.craftCount == 1)) {
					GameManager.showToast("Полный спектр услуг чата не показывает,установлено!");
				} else {
					// In loading mode the message goes on channel 2 with a "/gm " prefix, and no
					// local chat entry is added.
					GameManager.sendCommand("chat", "0", target, String.valueOf(MainScreen.isLoading ? 2 : channel), slotData, this.soundGroup.getSelectedIndex() == 1 ? "1" : "0", MainScreen.isLoading
							? GameUtil.concatTrimmed("/gm ", this.inputField.getString())	: this.inputField.getString());
					if (!MainScreen.isLoading)
						ScriptParser.addEntry(channel, GameScreen.playerName,
								displayText, slotData);
				}
				MainScreen.isLoading = false;
				MainScreen.pendingAction = 61;
				GameMidlet.resumeGameCanvas();
				// A non-empty target is remembered as the default for the next private message.
				if ((this.detailField.getString() != null) && (!this.detailField.getString().equals(""))) {
					MainScreen.chatTarget = this.detailField.getString();
					MainScreen.defaultName = this.detailField.getString();
				}
				clearChatState();
				return;
			}
			// Parks both drafts in cardNames before leaving, so the constructor can restore them
			// when the form is reopened.
			if (cmd == this.smileCommand) {
				MainScreen.cardNames[0] = this.inputField.getString();
				MainScreen.cardNames[1] = this.detailField.getString();
				MainScreen.mode = -30;
				MainScreen.pendingAction = 64;
				GameMidlet.resumeGameCanvas();
				return;
			}
			if (cmd == this.settingsCommand) {
				// At most three links can be attached, matching the three slots that
				// clearChatState empties.
				if (MainScreen.countNonNull(MainScreen.itemNames2) >= 3) {
					GameMidlet.showAlert("Сообщение может быть установлен только  3 ссылки.", 2000);
					return;
				}
				MainScreen.cardNames[0] = this.inputField.getString();
				MainScreen.cardNames[1] = this.detailField.getString();
				MainScreen.pendingAction = 65;
				MainScreen.showMainMenu();
				GameMidlet.resumeGameCanvas();
				return;
			}
			if (cmd == this.pasteCommand) {
				// Paste replaces the whole message with copiedText rather than inserting it at the
				// caret.
				this.inputField.setString(MainScreen.copiedText);
				return;
			}
			// Cancelling clears the loading flag and all parked chat drafts.
			if (cmd == this.returnCommand) {
				if (MainScreen.isLoading)
					MainScreen.isLoading = false;
				GameMidlet.resumeGameCanvas();
				MainScreen.pendingAction = 61;
				clearChatState();
				return;
			}
			break;
		}
		case 20:
			// Registration confirm
			if (cmd == this.okCommand) {
				if (this.inputField.getString() == null
						|| this.inputField.getString().trim().equals("")
						|| this.inputField.getString().length() < 3) {
					GameMidlet.showAlert("Введите инфу об учетной записи,"
							+ "убедитесь,что нет пробелов, "
							+ "3-11 букв и цифр!", 2000);
					return;
				}
				if (this.detailField.getString() == null
						|| this.detailField.getString().trim().equals("")
						|| this.detailField.getString().length() < 6) {
					GameMidlet.showAlert("Введите правильный пароль,"
							+ "убедитесь,что не ввели пробел,"
							+ "пароль 6-8 букв и цифр!", 2000);
					return;
				}
				// The confirmation must equal the password exactly, including any spaces.
				if (this.extraField.getString() == null
						|| this.extraField.getString().trim().equals("")
						|| this.extraField.getString().length() < 6
						|| !this.extraField.getString().equals(
								this.detailField.getString())) {
					GameMidlet.showAlert("Введите пароль,"
							+ "подтвердить последовательность из двух входов,"
							+ "6-8 буквы и цифр! ", 2000);
					return;
				}
				// The forbidden-character check runs only after all length checks have passed.
				if (GameUtil.containsForbidden(this.inputField.getString())
						|| GameUtil
								.containsForbidden(this.detailField.getString())
						|| GameUtil.containsForbidden(this.extraField.getString())) {
					GameMidlet.showAlert(
							"Убедитесь,"
									+ "что введённый пароль учетной записи не содержит недопустимые символы!",
							2000);
					return;
				}
				// Registration always switches to the chosen server before login type 15 starts.
				NetworkClient.chooseServer(NetworkClient.serverAddress);
				// Unlike login, these values are lowercased but not trimmed, and the confirmation
				// is the one stored as the password.
				GameScreen.loginName = this.inputField.getString().toLowerCase();
				GameScreen.password = this.extraField.getString().toLowerCase();
				String phone;
				String trimmedPhone;
				// The phone number is stored only when non-empty after trimming; otherwise the
				// previous phoneNumber is kept.
				if ((phone = this.phoneField.getString()) != null
						&& (trimmedPhone = phone.trim()) != null
						&& !trimmedPhone.equals("")) {
					GameMidlet.phoneNumber = trimmedPhone;
				}

				// The login request is issued before the canvas resumes.
				GameScreen.requestLogin(15);
				GameMidlet.resumeGameCanvas();
				return;
			}
			if (cmd == this.backCommand)
				GameMidlet.resumeGameCanvas();
			return;
		case 21:
			// Card recharge confirm
			if (cmd == this.okCommand) {
				if (this.inputField.getString() == null
						|| this.inputField.getString().trim().equals("")) {
					GameMidlet.showAlert("Введите правильный номер карты,"
							+ "убедитесь,что не ввели пробел!", 2000);
					return;
				} else if (this.detailField.getString() == null
						|| this.detailField.getString().trim().equals("")) {
					GameMidlet.showAlert("Введите правильный пароль,"
							+ "убедитесь,что не ввели пробел!", 2000);
					return;
				}
				// The card number and password are stored untrimmed, exactly as typed.
				MainScreen.cardNumber = this.inputField.getString();
				MainScreen.cardPassword = this.detailField.getString();
				if (this.detailField.getString() != null
						&& !this.detailField.getString().trim().equals("")) {
					MainScreen.cardAccount = this.extraField.getString();
				}
				GameMidlet.resumeGameCanvas();
				return;
			}
			if (cmd == this.backCommand)
				GameMidlet.resumeGameCanvas();
			return;
		}
	}

	// Resets chat input state after send/cancel
	private static void clearChatState() {
		MainScreen.cardNames[0] = null;
		MainScreen.cardNames[1] = null;
		MainScreen.isMenuOpen = false;
		MainScreen.itemCount = 0;
		// Only the three link slots used by the chat form are cleared.
		MainScreen.itemNames2[0] = MainScreen.itemNames2[1] = MainScreen.itemNames2[2] = null;
	}

	/**
	 * Inserts @X at the caret position in the target field
	 */
	protected final void insertMentionPrefix(char c) {
		// Inserts "@" followed by c at the caret of detailField, so c = '5' inserts "@5". Only
		// types 5, 11, 13, 19, 20 and 21 create detailField.
		this.detailField.insert(new StringBuffer("@").append(c).toString(), this.detailField.getCaretPosition());
	}
}
