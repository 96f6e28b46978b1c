/*
 * With both fixed flags false, gpBuild simply follows Logger debug enablement at class load.
 */
package tct.datahub.config;

import app.filemanager.util.Logger;

public class FeatureFlags {
    public final static boolean devBuild = false;
    public final static boolean testBuild = false;
    public final static boolean gpBuild = devBuild || testBuild || Logger.isDebugEnabled();
}
