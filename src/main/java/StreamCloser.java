/*
 * Closes the owner's output stream on its own thread, then sets the owner's status to 1 if the
 * close worked or 0 if it threw.
 */
import java.io.DataOutputStream;

/**
 * Thread that closes the owner's output stream and records whether that succeeded.
 */
final class StreamCloser extends Thread {

   private final BrowserCanvas owner;

   StreamCloser(final BrowserCanvas owner) {
      this.owner = owner;
   }

   public final void run() {
      // The sequence is captured first, so that a close finishing after a newer transaction has
      // started never overwrites that transaction's status.
      final short currentTransaction = owner.sequence;
      DataOutputStream stream = owner.output;
      owner.output = null;
      try {
         stream.close();
         stream = null;
         if (currentTransaction == owner.sequence) {
            owner.status = 1;
         }
      } catch (final Exception ex) {
         if (currentTransaction == owner.sequence) {
            owner.status = 0;
         }
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (final Exception ignored) {
         }
      }
   }
}
