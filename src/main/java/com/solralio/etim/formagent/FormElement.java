/*
 * Holds the property-map keys and enums used to read form and control data from a PropertyMap.
 * Each enum maps a wire value to a constant: most match a string code, EventType matches an
 * integer indicator, and Property matches its own constant name. Each get method scans values() in
 * declaration order and falls back to a default when the key is missing or no code matches, so it
 * never returns null. Property also records whether its value is boolean, long, short or string.
 */
package com.solralio.etim.formagent;

import com.solralio.etim.shared.PropertyMap;

final class FormElement {
  //<editor-fold defaultstate="collapsed" desc="Constants">

  public static final String FORM_NAME = "FORM_NAME";
  public static final String PRESENTATION_MODE = "PRESENTATION_MODE";
  public static final String CONTROL_DATA = "CONTROL_DATA";
  public static final String TITLE = "TITLE";
  public static final String TEXT = "TEXT";
  public static final String VARIABLES = "VARIABLES";
  public static final String ICON_TYPE = "ICON_TYPE";
  public static final String BUTTON_TYPE = "BUTTON_TYPE";
  /**
   * The constant name and its key text differ: the key read for button results is BUTTON_PRESS.
   */
  public static final String BUTTON_RESULT = "BUTTON_PRESS";
  public static final String CONTROL_ID = "CONTROL_ID";
  public static final String EVENT_TYPE = "EVENT_TYPE";
  public static final String PROP_NAME = "PROP_NAME";
  public static final String PROP_TYPE = "PROP_TYPE";
  public static final String PROP_VALUE = "PROP_VALUE";
  public static final String BLOCKED_STATUS = "BLOCKED_STATUS";
  public static final String FILENAME = "FILENAME";

  /**
   * The private constructor keeps this class from being instantiated, since it only groups
   * constants and nested enums.
   */
  private FormElement() {
  }

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="Enum: PresentationMode">

  public enum PresentationMode {

    /**
     * The codes are the string digits 0 to 6, and NONE is also what get returns for a missing or
     * unmatched code.
     */
    NONE("0"), NORMAL("1"), LEFT_TO_RIGHT("2"), RIGHT_TO_LEFT("3"), TOP_DOWN("4"), BOTTOM_UP("5"), FADE("6");
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static PresentationMode get(PropertyMap map) {
      PresentationMode output = NONE;
      // Matching uses exact string equality, so a value such as " 1" or "01" falls back to NONE.
      String pm = map.getString(PRESENTATION_MODE, null);
      if (null != pm) {
        for (PresentationMode m : PresentationMode.values()) {
          if (pm.equals(m.value)) {
            output = m;
            break;
          }
        }
      }
      return output;
    }

    //</editor-fold>
    public final String value;

    private PresentationMode(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      // toString returns the wire code rather than the constant name, so string concatenation
      // emits the code.
      return this.value;
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: MessageBlockStatus">
  public enum MessageBlockStatus {
    /**
     * A missing or unknown blocked-status code reads as FALSE.
     */
    FALSE("0"), TRUE("1");

    //<editor-fold defaultstate="collapsed" desc="Methods: get">
    public static MessageBlockStatus get(PropertyMap map) {
      MessageBlockStatus output = FALSE;
      String cbs = map.getString(BLOCKED_STATUS, null);
      if (null != cbs) {
        for (MessageBlockStatus status : MessageBlockStatus.values()) {
          if (cbs.equals(status.value)) {
            output = status;
            break;
          }
        }
      }
      return output;
    }
    //</editor-fold>

    public final String value;

    private MessageBlockStatus(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return String.valueOf(this.value);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: IconType">

  public enum IconType {

    /**
     * The codes are not in declaration order, with QUERY at 3 and WARNING at 4; lookups go by
     * code, so the order has no effect, and ERROR is the fallback.
     */
    ERROR("1"), INFO("2"), WARNING("4"), QUERY("3");
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static IconType get(PropertyMap map) {
      IconType output = ERROR;
      String icon = map.getString(ICON_TYPE, null);
      if (null != icon) {
        for (IconType it : IconType.values()) {
          if (icon.equals(it.value)) {
            output = it;
            break;
          }
        }
      }
      return output;
    }
    //</editor-fold>
    public final String value;

    private IconType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return String.valueOf(this.value);
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: EventType">
  public enum EventType {

    /**
     * The indicators are integers rather than strings and have gaps, and UNKNOWN uses -1.
     */
    KEYPAD(0), BUTTON(2), IMAGE(3), ANIMATION(8), LISTBOX(7), CHECKBOX(6), VIDEO(17), UNKNOWN(-1);
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static EventType get(PropertyMap map) {
      EventType output = EventType.UNKNOWN;
      // A missing EVENT_TYPE defaults to -1, which matches UNKNOWN, the same result an unmatched
      // number such as 5 gives.
      int et = map.getInteger(EVENT_TYPE, -1);
      for (EventType e : EventType.values()) {
        if (e.indicator == et) {
          output = e;
          break;
        }
      }
      return output;
    }
    //</editor-fold>
    private final int indicator;

    private EventType(int indicator) {
      this.indicator = indicator;
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: ButtonType">
  public enum ButtonType {

    /**
     * NONE is the fallback for missing or unknown codes.
     */
    NONE("0"), OK("1"), CANCEL("2"), YESNO("3"), YESNOCANCEL("4");
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static ButtonType get(PropertyMap map) {
      ButtonType output = NONE;
      String bt = map.getString(BUTTON_TYPE, null);
      if (null != bt) {
        for (ButtonType button : ButtonType.values()) {
          if (bt.equals(button.value)) {
            output = button;
            break;
          }
        }
      }
      return output;
    }
    //</editor-fold>
    public final String value;

    private ButtonType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return String.valueOf(this.value);
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: ButtonResult">
  public enum ButtonResult {

    /**
     * INVALID_PACKET has its own code -1, but an absent or unmatched code gives FAILURE, not
     * INVALID_PACKET.
     */
    INVALID_PACKET("-1"), FAILURE("0"), OK("1"), CANCEL("2"), YES("3"), NO("4");
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static ButtonResult get(PropertyMap map) {
      ButtonResult output = FAILURE;
      String br = map.getString(BUTTON_RESULT, null);
      if (null != br) {
        for (ButtonResult button : ButtonResult.values()) {
          if (br.equals(button.value)) {
            output = button;
            break;
          }
        }
      }
      return output;
    }
    //</editor-fold>
    public final String value;

    private ButtonResult(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return String.valueOf(this.value);
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: Property">
  public enum Property {

    /**
     * The constant name itself is the key Property.get matches, so renaming a constant changes
     * which property names are recognized.
     */
    ANIM_FILE_NAME(PropertyType.STRING),
    AUTO_SIZE(PropertyType.BOOL),
    BEEP_ON_PRESS(PropertyType.BOOL),
    BG_COLOR(PropertyType.LONG),
    BORDER_VISIBLE(PropertyType.BOOL),
    BUTTON_RESET_STATE(PropertyType.SHORT),
    BUTTON_STATE(PropertyType.SHORT),
    CAPTION(PropertyType.STRING),
    CHECKED_FILE_NAME(PropertyType.STRING),
    CUSTOM_IMAGE_FILE_NAME(PropertyType.STRING),
    DELAY_INTERVAL(PropertyType.SHORT),
    DISPLAY_STRING(PropertyType.STRING),
    DOWN_IMAGE_FILE_NAME(PropertyType.STRING),
    ENABLE(PropertyType.BOOL),
    FG_COLOR(PropertyType.LONG),
    FONT_ATTRIBUTES(PropertyType.SHORT),
    FONT_NAME(PropertyType.STRING),
    FONT_SIZE(PropertyType.SHORT),
    FORM_BG(PropertyType.STRING),
    FORMAT_STRING(PropertyType.STRING),
    IMAGE_FILE_NAME(PropertyType.STRING),
    INPUT_STRING(PropertyType.STRING),
    ITEMS_TO_SCROLL(PropertyType.SHORT),
    KEYPAD_IMAGE_POS_LEFT(PropertyType.SHORT),
    KEYPAD_IMAGE_POS_TOP(PropertyType.SHORT),
    KEYPAD_TYPE(PropertyType.SHORT),
    LOOP_COUNT(PropertyType.SHORT),
    MIN_ENTRIES(PropertyType.SHORT),
    NO_SCROLL(PropertyType.BOOL),
    OPTIONS(PropertyType.SHORT),
    PRES_EFFECT(PropertyType.SHORT),
    PROP_STR_DISPLAY_STRING(PropertyType.STRING),
    PROP_STR_FORMAT_STRING(PropertyType.STRING),
    PROP_STR_INPUT_STRING(PropertyType.STRING),
    RUN(PropertyType.BOOL),
    SELECTED(PropertyType.BOOL),
    STAY_PRESSED(PropertyType.BOOL),
    STYLE(PropertyType.SHORT),
    TEXT_JUSTIFICATION(PropertyType.SHORT),
    TIMEOUT(PropertyType.LONG),
    TRANSPARENT(PropertyType.BOOL),
    UNCHECKED_FILE_NAME(PropertyType.STRING),
    /**
     * UNKNOWN has no type, so its propertyType is null, and any reader of propertyType must handle
     * that case.
     */
    UNKNOWN(null),
    UP_IMAGE_FILE_NAME(PropertyType.STRING),
    VIDEO_FILE_NAME(PropertyType.STRING),
    VIDEO_MODE(PropertyType.SHORT),
    VIDEO_MODE_PAUSE(PropertyType.SHORT),
    VIDEO_MODE_PLAY(PropertyType.SHORT),
    VIDEO_MODE_STOP(PropertyType.SHORT),
    VIDEO_REPEAT(PropertyType.BOOL),
    VISIBLE(PropertyType.BOOL),
    VISUAL_EFFECT(PropertyType.BOOL);
    //<editor-fold defaultstate="collapsed" desc="Methods: get">

    public static Property get(String key) {
      Property output = UNKNOWN;
      if (null != key) {
        for (Property property : Property.values()) {
          // toString here is the default enum name, because Property does not override it.
          if (key.equals(property.toString())) {
            output = property;
            break;
          }
        }
      }
      return output;
    }

    public static Property get(PropertyMap map) {
      // Reads the property's name from PROP_NAME; a missing name yields UNKNOWN.
      String key = map.getString(FormElement.PROP_NAME, null);
      return Property.get(key);
    }
    //</editor-fold>
    public final PropertyType propertyType;

    private Property(PropertyType type) {
      this.propertyType = type;
    }
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Enum: PropertyType">
  public enum PropertyType {

    BOOL, LONG, SHORT, STRING
  }
  //</editor-fold>
}
