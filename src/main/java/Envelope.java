import java.util.Hashtable;
import java.util.Vector;

/**
 * Record with a type and subtype and assorted data fields.
 */
public final class Envelope {

   byte type = -1;
   byte subtype = -1;

   byte[] header = null;
   byte[] payload = null;

   String label = null;
   String description = null;
   byte[] extra = null;

   int index = -1;

   byte[] buffer = null;
   byte[] checksum = null;

   Vector items = null;

   boolean closed = false;
   boolean locked = false;

   Vector entries = null;
   Hashtable properties = null;

   /**
    * An 8-byte scratch array is created for every envelope.
    */
   byte[] scratch = new byte[8];

   boolean flagged = false;
   boolean dirty = false;

   /**
    * Creates an envelope of the given type.
    *
    * @param type envelope type code
    */
   public Envelope(final byte type) {
      this(type, (byte) -1);
   }

   /**
    * Creates an envelope of the given type and subtype.
    * Types 3 and 41 also get an entry vector and a property table.
    *
    * @param type    envelope type code
    * @param subtype envelope subtype code
    */
   public Envelope(final byte type, final byte subtype) {
      this.type = type;
      this.subtype = subtype;

      // Only types 3 (0x03) and 41 (0x29) get entries and properties; for any other type both stay
      // null.
      if (this.type != -1 && (this.type == 0x03 || this.type == 0x29)) {
         this.entries = new Vector(3);
         this.properties = new Hashtable();
      }
   }
}
