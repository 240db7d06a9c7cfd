import javax.microedition.lcdui.Command;

/**
 * Command subclass that carries a short action code.
 */
public final class ActionCommand extends Command {

   short code = -1;

   /**
    * Creates a command of type 4 with priority 1.
    */
   public ActionCommand(final String label, final short actionId) {
      // Command type 4 with priority 1; the action code is kept in code.
      this(label, actionId, Command.OK, 1);
   }

   public ActionCommand(final String label, final short actionId, final int commandClass, final int commandPriority) {
      super(label, commandClass, commandPriority);
      code = actionId;
   }
}
