/*
 * Stand-in for the platform's constants (maker's helper library). Taken from the platform
 * configuration; Hive 4 has no hive.support.sql11.reserved.keywords, so it is false here.
 */
package milerix.tools.config;

public class IWConstants {
    public static final boolean SUPPORT_RESERVED_KEYWORDS =
            IWConf.getConfig().getBoolean("support_reserved_keywords", false);
}
