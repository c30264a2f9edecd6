/*
 * Holds integer resource identifiers in three nested groups for strings, drawables and layouts;
 * PrivacyActivity reads the drawable splashImage value when it builds its splash screen.
 */
package vip.bzdingshe.travel;

/**
 * 应用资源 ID 常量。
 */
public final class AppResourceIds {

    public static final class StringResourceIds {
        public static int stringIdOne = 2131689635;
        public static int stringIdTwo = 2131689636;
        public static int stringIdThree = 2131689637;
        public static int stringIdFour = 2131689679;
    }

    public static final class DrawableResourceIds {
        public static int iconResource = 2131165307;
        public static int backgroundResource = 2131165322;
        /**
         * Passed to ImageView.setImageResource in PrivacyActivity.showSplashImage, so it must
         * identify a drawable resource.
         */
        public static int splashImage = 2131165323;
        public static int dialogResource = 2131165324;
    }

    public static final class LayoutResourceIds {
        public static int primaryLayoutId = 2131492864;
        public static int secondaryLayoutId = 2131492865;
    }
}
