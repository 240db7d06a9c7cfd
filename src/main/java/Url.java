import java.util.Hashtable;

/**
 * Parses and manipulates URLs with support for scheme, authority, path, query,
 * and fragment components. Supports relative URL resolution, variable substitution,
 * and URL encoding.
 */
public final class Url {

   public String host;
   private String scheme;
   private String authority;
   private String userInfo;
   private int port = -1;
   private String fullPath;
   public String path;
   private String query;
   private String fragment;

   public Url(final String url) {
      this(null, url);
   }

   private Url(final Url base, final String url) {
      boolean hasSameSchemeAsBase = false;

      int end = url.length();
      // Leading and trailing characters at or below space, including control characters, are
      // trimmed before parsing.
      while (end > 0 && url.charAt(end - 1) <= ' ') {
         end--;
      }

      int start = 0;
      while (start < end && url.charAt(start) <= ' ') {
         start++;
      }

      // Check for fragment-only reference
      boolean isFragmentOnly = start < url.length() && url.charAt(start) == '#';

      // Extract scheme if present
      String schemeStr = null;
      int index = start;

      // A scheme is recognised only before the first '/'. Only http, https and wtai are accepted;
      // any other prefix before ':' is kept as part of the path.
      while (!isFragmentOnly && index < end) {
         final char ch = url.charAt(index);

         if (ch == '/') {
            break; // No scheme, it's a relative path
         }
         if (ch == ':') {
            final String scheme = url.substring(start, index).toLowerCase();
            if ("http".equals(scheme) || "wtai".equals(scheme) || "https".equals(scheme)) {
               schemeStr = scheme;
               start = index + 1;
            }
            break;
         }
         index++;
      }

      scheme = schemeStr;

      // Copy base URL components if schemes match
      if (base != null && (schemeStr == null || schemeStr.equals(base.scheme))) {
         // A base path that starts with '/' clears a matching scheme, so the reference is resolved
         // against the base and not taken as absolute.
         if (base.path != null && base.path.startsWith("/")) {
            schemeStr = null;
         }
         if (schemeStr == null) {
            scheme = base.scheme;
            authority = base.authority;
            userInfo = base.userInfo;
            host = base.host;
            port = base.port;
            fullPath = base.fullPath;
            path = base.path;
            hasSameSchemeAsBase = true;
         }
      }

      // Extract fragment
      index = url.indexOf('#', start);
      if (index >= 0) {
         fragment = url.substring(index + 1, end);
         end = index;
      }

      // An empty reference keeps the base query and, if it has none of its own, the base fragment
      if (hasSameSchemeAsBase && start == end) {
         query = base.query;
         if (fragment == null) {
            fragment = base.fragment;
         }
      }

      resolveInto(this, url, start, end);
   }

   /**
    * Escapes the string if it contains characters above U+00FF.
    */
   private static String encodeNonLatin(final String uri) {
      // The string is escaped only when it holds a character above U+00FF; if the scan throws, the
      // string is escaped only when it contains a space.
      String result = uri;
      try {
         for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) > 255) {
               result = escapeUrl(uri, false, false);
               return result;
            }
         }
      } catch (final Exception ignored) {
         if (uri.indexOf(' ') != -1) {
            result = escapeUrl(uri, true, true);
         }
      }
      return result;
   }

   /**
    * Resolves a URL reference against a base URL, storing the result in target.
    */
   private void resolveInto(Url target, String reference, final int refStart, final int refEnd) {
      // Copy base URL components
      String bAuth = target.authority;
      String bInfo = target.userInfo;
      String bHost = target.host;
      int bPort = target.port;
      String bPath = target.path;
      String bQuery = target.query;
      String bFrag = target.fragment;

      boolean isRelative = false;
      boolean relativeUrl = false;
      int start = refStart;
      int end = refEnd;

      // Check for query
      if (start < end) {
         // The search for '?' starts at index 0 rather than refStart; relativeUrl is true only
         // when the reference begins with '?'.
         final int queryIndex = reference.indexOf('?');
         relativeUrl = queryIndex == start;

         if (queryIndex != -1 && queryIndex < end) {
            String queryString = reference.substring(queryIndex + 1, end);
            
            if (!Strings.isEmpty(queryString)) {
               // Encode query parameters
               final StringBuffer sb = new StringBuffer();
               final String[] params = Strings.split(queryString, "&");
               
               // Each key and value is escaped separately so '=' and '&' remain as separators; a
               // part with no '=' is copied unchanged.
               for (int i = 0; i < params.length; i++) {
                  final int equalIndex = params[i].indexOf('=');
                  if (equalIndex != -1) {
                     final String key = params[i].substring(0, equalIndex);
                     final String value = params[i].substring(equalIndex + 1);
                     sb.append(encodeNonLatin(key)).append('=').append(encodeNonLatin(value));
                  } else {
                     sb.append(params[i]);
                  }
                  if (i != params.length - 1) {
                     sb.append('&');
                  }
               }
               queryString = sb.toString();
            }
            bQuery = queryString;
            
            if (end > queryIndex) {
               end = queryIndex;
            }
            // The query is cut off here, so the authority and path parsing below never see it.
            reference = reference.substring(0, queryIndex);
         }
      }

      // Check for authority (//)
      if (start <= end - 2 && reference.charAt(start) == '/' && reference.charAt(start + 1) == '/') {
         start += 2;
         // A '/' or '?' past end belongs to the fragment, so the authority ends at end.
         int pathStart = reference.indexOf('/', start);
         if (pathStart < 0 || pathStart > end) {
            pathStart = reference.indexOf('?', start);
            if (pathStart < 0 || pathStart > end) {
               pathStart = end;
            }
         }

         bHost = bAuth = reference.substring(start, pathStart);
         final int atIndex = bAuth.indexOf('@');

         if (atIndex != -1) {
            bInfo = bAuth.substring(0, atIndex);
            bHost = bAuth.substring(atIndex + 1);
         } else {
            bInfo = null;
         }

         if (bHost != null) {
            final int colonIndex = bHost.indexOf(':');
            bPort = -1;
            // A colon with nothing after it leaves the port at -1. The port is stripped from the
            // host only when parseInt returns something other than 0, so a port of 0 stays in the
            // host.
            if (colonIndex >= 0) {
               if (bHost.length() > colonIndex + 1) {
                  bPort = Strings.parseInt(bHost.substring(colonIndex + 1));
               }
               if (bPort != 0) {
                  bHost = bHost.substring(0, colonIndex);
               }
            }
         } else {
            bHost = "";
         }

         // A parsed port below -1 is rejected.
         if (bPort < -1) {
            throw new IllegalArgumentException();
         }
         start = pathStart;

         // A reference with an authority drops the base path.
         if (bAuth != null && bAuth.length() > 0) {
            bPath = "";
         }
      }

      // Resolve path
      if (bHost == null) {
         bHost = "";
      }

      if (start < end) {
         // Non-empty reference
         if (reference.charAt(start) == '/') {
            // Absolute path
            bPath = reference.substring(start, end);
         } else if (bPath != null && bPath.length() > 0) {
            // Relative path
            isRelative = true;
            final int lastSlash = bPath.lastIndexOf('/');
            String prefix = "";
            
            // A base path with no slash under an authority gets a leading '/', so "a" resolved
            // with "b" becomes "/b".
            if (lastSlash == -1 && bAuth != null) {
               prefix = "/";
            }
            bPath = bPath.substring(0, lastSlash + 1) + prefix + reference.substring(start, end);
         } else {
            // No base path
            final String prefix = bAuth != null ? "/" : "";
            bPath = prefix + reference.substring(start, end);
         }
      } else if (relativeUrl && bPath != null) {
         // Query-only reference
         final int lastSlash = bPath.lastIndexOf('/');
         // For a query-only reference, everything after the last slash of the base path is dropped
         // and the path ends in '/'.
         bPath = bPath.substring(0, lastSlash < 0 ? 0 : lastSlash) + "/";
      }

      // Normalize the path
      if (bPath == null) {
         bPath = "";
      }

      if (isRelative) {
         // Remove "/./" sequences
         int dotIndex = bPath.indexOf("/./");
         while (dotIndex >= 0) {
            bPath = new StringBuffer(bPath.substring(0, dotIndex)).append(bPath.substring(dotIndex + 2)).toString();
            dotIndex = bPath.indexOf("/./");
         }

         // Remove "/../" sequences
         dotIndex = 0;
         while (true) {
            // Each "/x/../" pair collapses to "/", then the scan starts over; a "/../" at index 0
            // is skipped because of the "> 0" test.
            while ((dotIndex = bPath.indexOf("/../", dotIndex)) > 0) {
               final int lastSlash = bPath.lastIndexOf('/', dotIndex - 1);
               if (lastSlash >= 0) {
                  bPath = bPath.substring(0, lastSlash) + bPath.substring(dotIndex + 3);
                  dotIndex = 0;
                  continue;
               }
               dotIndex += 3;
            }
            
            // Remove trailing "/.."
            int slashIndex;
            while (bPath.endsWith("/..") && (slashIndex = bPath.lastIndexOf('/', bPath.indexOf("/..") - 1)) >= 0) {
               bPath = bPath.substring(0, slashIndex + 1);
            }
            break;
         }

         if (bPath.startsWith("./") && bPath.length() > 2) {
            bPath = bPath.substring(2);
         }
         if (bPath.endsWith("/.")) {
            bPath = bPath.substring(0, bPath.length() - 1);
         }
      }

      // A leading "/../" that would climb above the root is removed.
      if (bPath.startsWith("/../")) {
         bPath = bPath.substring(3, bPath.length());
      }

      // Store results in target
      final String baseScheme = target.scheme;
      target.scheme = baseScheme;
      target.host = bHost;
      target.port = bPort;
      // fullPath stores the path with its query and leaves out the fragment.
      target.fullPath = bQuery == null ? bPath : bPath + "?" + bQuery;
      target.userInfo = bInfo;
      target.path = bPath;
      target.fragment = bFrag;
      target.query = bQuery;
      target.authority = bAuth;
   }

   /**
    * Converts this URL to a string representation.
    */
   public static String toUrlString(final Url url) {
      // Pre-calculate capacity
      int capacity = (url.scheme == null ? 0 : url.scheme.length()) + 1;
      if (url.authority != null && url.authority.length() > 0) {
         capacity += 2 + url.authority.length();
      }
      if (url.path != null) {
         capacity += url.path.length();
      }
      if (url.query != null) {
         capacity += 1 + url.query.length();
      }
      if (url.fragment != null) {
         capacity += 1 + url.fragment.length();
      }

      final StringBuffer sb = new StringBuffer(capacity);
      if (url.scheme != null) {
         sb.append(url.scheme);
         sb.append(":");
      }
      if (url.authority != null && url.authority.length() > 0) {
         sb.append("//");
         sb.append(url.authority);
      }
      if (url.path != null) {
         // An empty path is written as "/".
         sb.append(url.path.length() == 0 ? "/" : url.path);
      }
      if (url.query != null) {
         sb.append('?');
         sb.append(url.query);
      }
      if (url.fragment != null) {
         sb.append("#");
         sb.append(url.fragment);
      }
      return sb.toString();
   }

   /**
    * URL-escapes the given string.
    *
    * @param text        the string to escape
    * @param extended    leave all other bytes unescaped (non-ASCII ones only when allSpecials is false)
    * @param allSpecials leave all ASCII bytes unescaped
    * @return the escaped string
    */
   public static final String escapeUrl(final String text, final boolean extended, final boolean allSpecials) {
      if (Strings.isEmpty(text)) {
         return "";
      }

      String result = text;
      try {
         final StringBuffer sb = new StringBuffer();
         final byte[] bytes = Strings.toBytes(text);
         for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so non-ASCII bytes are negative and are treated as non-ASCII in
            // the checks below.
            int value = bytes[i];

            if (value == ' ') {
               sb.append("%20");
            } else if (value == '\n') {
               sb.append("%0A");
            } else if (value >= '0' && value <= '9' || value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z'
                  || value == '.' || value == '-' || value == '_' || value == '*'
                  || extended && (!allSpecials || value >= 0)) {
               sb.append((char) value);
            } else if (allSpecials && value >= 0) {
               sb.append((char) value);
            } else {
               sb.append('%');
               // A negative byte gives an 8-digit hex string such as "ffffffe9", so only its last
               // two digits are kept.
               String hex = Integer.toHexString(value);
               if (hex.length() < 2) {
                  sb.append('0');
               } else if (hex.length() > 2) {
                  hex = hex.substring(hex.length() - 2);
               }
               sb.append(hex);
            }
         }
         result = sb.toString();
      } catch (final Exception ignored) {
      }
      return result;
   }

   /**
    * Extracts the file name from a URL.
    */
   public static String getFileName(final String url) {
      final String[] parts = Strings.splitTokens(url, "/", false);
      String filename;

      // A URL with no '/' gets the name "file".
      if (parts.length == 1) {
         filename = "file";
      } else {
         filename = parts[parts.length - 1];
      }

      final String searchStr = "filename=";

      try {
         final int searchIndex = url.indexOf(searchStr);
         // A "filename=" value runs to the next '/', or to the end of the URL.
         if (searchIndex != -1) {
            final String remaining = url.substring(searchIndex + searchStr.length(), url.length());
            final int slashIndex = remaining.indexOf('/');
            filename = slashIndex != -1 ? remaining.substring(0, slashIndex) : remaining;
         } else {
            final int queryIndex = filename.indexOf("?");
            if (queryIndex != -1) {
               if (queryIndex > 0) {
                  filename = filename.substring(0, queryIndex);
               } else {
                  filename = "file";
               }
            }
         }
      } catch (final Exception ignored) {
         filename = "file";
      }
      return filename;
   }

   /**
    * Gets a URL parameter value by name.
    */
   public static final String getParam(final String name, final String query) {
      int paramStart = 0;
      final String key = name + "=";

      // The key is matched at the start of the query or after a '&', so "id=" does not match
      // inside "uid=". The '&' put before the query keeps paramStart an index into query.
      if (query != null && (paramStart = ("&" + query).indexOf("&" + key)) != -1) {
         final String value = query.substring(paramStart + key.length(), query.length());
         paramStart = value.indexOf("&");
         return paramStart != -1 ? value.substring(0, paramStart) : value;
      }
      return null;
   }

   /**
    * Builds a query string from parameter name/value pairs.
    */
   public static final String buildQuery(final String[] names, final String[] values) {
      if (names == null || names.length == 0) {
         return "";
      }

      final StringBuffer sb = new StringBuffer();
      final int count = names.length;

      for (int i = 0; i < count; i++) {
         sb.append(escapeUrl(names[i], false, false));
         sb.append("=");
         // names and values must be the same length, and values must not be shorter.
         sb.append(escapeUrl(values[i], false, false));
         sb.append("&");
      }

      sb.deleteCharAt(sb.length() - 1); // Remove trailing &
      return sb.toString();
   }

   /**
    * Resolves a relative URL against a base URL.
    */
   public static final String resolve(final String baseUrl, String reference) {
      if (reference == null || reference.length() == 0) {
         return baseUrl;
      }

      reference = reference.trim();

      // Check if reference is already absolute
      if (reference != null && (reference.startsWith("http://") || 
                                reference.startsWith("ext:") || 
                                reference.startsWith("tel:"))) {
         return reference;
      }

      // Ensure base URL has protocol
      String base = baseUrl;
      if (base.indexOf("://") == -1 && !base.startsWith("ext:")) {
         base = "http://" + base;
      }

      base = toUrlString(new Url(new Url(base), reference));
      return base;
   }

   /**
    * Substitutes variables in the format $(VARNAME) with their values.
    */
   public static final String substituteVariables(final String template, final Hashtable variables) {
      final char[] charArray = template.toCharArray();
      int index = 0;
      final int length = template.length();
      final StringBuffer sb = new StringBuffer(length);
      
      int state = 1;
      boolean continueLoop;

      do {
         continueLoop = false;
         
         switch (state) {
            default:
               break;

            case 1:
               if (index < length) {
                  final char ch = charArray[index++];
                  // A '$' switches to reading a variable name; the other characters are copied
                  // unchanged.
                  if (ch == '$') {
                     state = 2;
                     continueLoop = true;
                  } else if (ch != -1) {
                     sb.append(ch);
                     continueLoop = true;
                  }
               }
               break;

            case 2:
               final StringBuffer varName = new StringBuffer();
               
               while (index < length) {
                  final char ch = charArray[index++];
                  
                  if (ch == ')') {
                     break;
                  }
                  if (ch == '(') {
                     continue;
                  }
                  if (ch == -1) {
                     break;
                  }
                  // A '$' inside a variable is copied to the output as it is, not added to the
                  // name.
                  if (ch == '$') {
                     sb.append(ch);
                     continue;
                  }
                  if (Strings.isLetterOrDigit(ch) || ch == ':' || ch == '_') {
                     varName.append(ch);
                  } else {
                     // The first character that cannot belong to a name is pushed back so the
                     // literal text picks it up again.
                     --index;
                     break;
                  }
               }

               String name = varName.toString();
               final int colonIndex = name.indexOf(':');
               // A ":conversion" after the name is dropped, so $(x:escape) looks up x; unknown
               // names expand to nothing.
               if (colonIndex > 0) {
                  name = name.substring(0, colonIndex);
               }

               final String value = (String) variables.get(name);
               if (value != null) {
                  sb.append(value);
               }
               state = 1;
               continueLoop = true;
               break;
         }
      } while (continueLoop);

      return sb.toString();
   }

   /**
    * Whether an address can be loaded: null (a form submission, whose address comes from the
    * form) or text that is not blank and not a bare "scheme://".
    */
   public static boolean isValidUrl(final String url) {
      if (url == null) {
         return true;
      }
      final String trimmed = url.trim();
      return trimmed.length() > 0 && !trimmed.endsWith("://");
   }

   /**
    * Splits a URL into host and path components.
    */
   public static final String[] splitHostPath(String url) {
      String host = null;
      String path = null;
      int position;

      // "://" is treated as a scheme separator only when it appears within the first 6 characters.
      if ((position = url.indexOf("://")) != -1 && position < 6) {
         url = url.substring(position + 3);
      }

      if ((position = url.indexOf("/")) > 0) {
         host = url.substring(0, position);
         path = url.substring(position);
         if (path == null || path.length() == 0) {
            path = "/";
         }
      } else if ((position = url.indexOf("?")) > 0) {
         host = url.substring(0, position);
         path = url.substring(position);
      } else {
         host = url;
         path = "/";
      }

      final String[] parts = new String[2];
      // A host ending in ':' (an empty port) has that ':' removed.
      if (host != null && host.endsWith(":")) {
         host = host.substring(0, host.length() - 1);
      }
      parts[0] = host;
      parts[1] = path;
      return parts;
   }

   /**
    * Returns whether the given name is not "img".
    */
   public static boolean isNotImg(final String contentType) {
      return !"img".equals(contentType);
   }
}
