package ir.sybevio.dolphinenglishdic;

public interface OurFragments {
    MainActivityBase.AttachedFragment whichFragment();

    /**
     * handle back button in fragments
     * @return true if event consumed, false otherwise
     */
    boolean onBackPressed();

    Dictionaries getLanguage();

    /**
     * Font-size style resource id used by the fragment.
     */
    int getStyleID();
}
