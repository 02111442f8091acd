/*
 * Shows a form with one phone-number field, prefilled from the unlock canvas's trial record, plus
 * a send command and a back command. Either command ends by putting the unlock canvas back on the
 * display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The registration form opened from the unlock screen: the phone number is kept in the trial
 * record and sent (state TRIAL_SUB), or the player goes back to the unlock screen.
 */
public final class ShopScreen extends Form implements CommandListener {

    private final UnlockCanvas unlock;
    private final TextField phoneField;
    private final Command sendCommand = new Command("发送", Command.OK, 1);
    private final Command backCommand = new Command("返回", Command.BACK, 2);

    public ShopScreen(UnlockCanvas unlock) {
        super("登记");
        this.unlock = unlock;
        // The TextField limits entry to 20 characters and to phone-number input.
        this.phoneField = new TextField("手机号码", unlock.store.phoneNumber, 20, TextField.PHONENUMBER);
        append(this.phoneField);
        addCommand(this.sendCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.sendCommand) {
            this.unlock.store.phoneNumber = this.phoneField.getString();
            this.unlock.store.save();
            // The unlock canvas moves to TRIAL_SUB only after the number is saved. Back leaves
            // both the record and the state untouched.
            this.unlock.setState(UnlockCanvas.TRIAL_SUB);
        }
        Display.getDisplay(this.unlock.midlet).setCurrent(this.unlock);
    }
}
