package flipboard.model;

/** The control that switches the content guide's edition (language). */
public class GuideSwitch {
}
