/**
 * HTTP cookie with name, value, domain, path, and expiration.
 */
public final class Cookie {

   public String name;
   public String value;
   public String domain;
   public String path;
   public long expiry = 0L;
   public long timestamp = 0L;

   /**
    * Serializes to "name=value;" format, or an empty string when there is no name.
    */
   public final String toString() {
      final StringBuffer buf = new StringBuffer();
      // A null or empty name produces "", and value is left unchanged.
      if (name != null && name.length() > 0) {
         buf.append(name);
         buf.append("=");
         // A null value is replaced with "" in the field itself, so serializing changes the
         // object.
         value = (value == null) ? "" : value;
         buf.append(value);
         buf.append(";");
      }
      return buf.toString();
   }
}
