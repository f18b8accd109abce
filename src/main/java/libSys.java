import java.util.prefs.Preferences;

//----------------------------------------------------------------------------------------------
//	SYSTEM: APPLICATION IDENTITY AND USER PREFERENCES
//----------------------------------------------------------------------------------------------
public class libSys
{
  private static String s_sAppTitle = "";
  private static String s_sCopyright = "";

  /**
   * null is stored as an empty string, so the getter never returns null; setCopyright does the
   * same.
   */
  public static void setAppTitle(String title) { s_sAppTitle = (title == null) ? "" : title; }
  public static String getAppTitle() { return s_sAppTitle; }

  public static void setCopyright(String copyright) { s_sCopyright = (copyright == null) ? "" : copyright; }
  public static String getCopyright() { return s_sCopyright; }

  /**
   * User preferences in a java.util.prefs node named by the path plus the key name.
   */
  public static class UserPrefs
  {
    private static String s_sPath = "/";
    private static String s_sKeyName = "";
    /**
     * Cached node; null means it is not yet opened, or the path or key name changed since.
     */
    private static Preferences s_pPrefs = null;

    public static void setPath(String path)
    {
      s_sPath = (path == null) ? "/" : path;
      s_pPrefs = null;
    }

    public static void setKeyName(String name)
    {
      s_sKeyName = (name == null) ? "" : name;
      s_pPrefs = null;
    }

    /** The node path: the path and the key name joined by one '/', with no trailing '/'. */
    private static String getNodePath()
    {
      // Example: path " a//b " with key "/x/" becomes "a/b", then "/a/b", and the key becomes "x",
      // giving "/a/b/x"; an empty path with an empty key gives "/".
      String path = s_sPath.trim().replaceAll("/+", "/");
      if (!path.startsWith("/"))
        path = "/" + path;
      String name = s_sKeyName.trim().replaceAll("^/+|/+$", "").replaceAll("/+", "/");
      if (!path.endsWith("/"))
        path += "/";
      path += name;
      // Removes the slash left over by an empty key name, but keeps a lone "/" for the root node.
      while (path.length() > 1 && path.endsWith("/"))
        path = path.substring(0, path.length() - 1);
      return path;
    }

    public static boolean open()
    {
      if (s_pPrefs != null)
        return true;
      try
      {
        // Any exception from node() is caught, so callers get false and keep using their defaults.
        s_pPrefs = Preferences.userRoot().node(getNodePath());
        return true;
      }
      catch (Exception e)
      {
        s_pPrefs = null;
        return false;
      }
    }

    public static boolean edit()
    {
      return open();
    }

    public static Preferences getPrefs()
    {
      // Returns null when open fails.
      open();
      return s_pPrefs;
    }

    public static boolean getBoolean(String key, boolean def) { return open() ? s_pPrefs.getBoolean(key, def) : def; }
    public static int getInt(String key, int def) { return open() ? s_pPrefs.getInt(key, def) : def; }
    public static float getFloat(String key, float def) { return open() ? s_pPrefs.getFloat(key, def) : def; }
    public static double getDouble(String key, double def) { return open() ? s_pPrefs.getDouble(key, def) : def; }

    public static void putBoolean(String key, boolean value) { if (open()) s_pPrefs.putBoolean(key, value); }
    public static void putInt(String key, int value) { if (open()) s_pPrefs.putInt(key, value); }
    public static void putFloat(String key, float value) { if (open()) s_pPrefs.putFloat(key, value); }
    public static void putDouble(String key, double value) { if (open()) s_pPrefs.putDouble(key, value); }
  }
}
