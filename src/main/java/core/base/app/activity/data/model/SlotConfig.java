package core.base.app.activity.data.model;

/**
 * The settings a browser window's slot of tab models is built with. The window passes none
 * (null) and the slot keeps its defaults.
 */
public class SlotConfig {
}
