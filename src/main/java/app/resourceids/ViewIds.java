package app.resourceids;

// Resource ids kept as raw values.
public final class ViewIds {

    public static final int tabsLayoutId = 2131230805;

    public static final int tabsContainerId = 2131230821;

}
