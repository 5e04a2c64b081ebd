package com.google.android.gms.appindexing;

public final class R
{
  private R()
  {
  }

  public static final class attr
  {
    public static final int ambientEnabled = 2130903074;
    public static final int cameraBearing = 2130903081;
    public static final int cameraTargetLat = 2130903082;
    public static final int cameraTargetLng = 2130903083;
    public static final int cameraTilt = 2130903084;
    public static final int cameraZoom = 2130903085;
    public static final int circleCrop = 2130903086;
    public static final int imageAspectRatio = 2130903128;
    public static final int imageAspectRatioAdjust = 2130903129;
    public static final int liteMode = 2130903142;
    public static final int mapType = 2130903144;
    public static final int uiCompass = 2130903212;
    public static final int uiMapToolbar = 2130903213;
    public static final int uiRotateGestures = 2130903214;
    public static final int uiScrollGestures = 2130903215;
    public static final int uiTiltGestures = 2130903216;
    public static final int uiZoomControls = 2130903217;
    public static final int uiZoomGestures = 2130903218;
    public static final int useViewLifecycle = 2130903219;
    public static final int zOrderOnTop = 2130903228;

    private attr()
    {
    }
  }

  public static final class color
  {
    public static final int common_action_bar_splitter = 2131034142;
    public static final int common_signin_btn_dark_text_default = 2131034143;
    public static final int common_signin_btn_dark_text_disabled = 2131034144;
    public static final int common_signin_btn_dark_text_focused = 2131034145;
    public static final int common_signin_btn_dark_text_pressed = 2131034146;
    public static final int common_signin_btn_default_background = 2131034147;
    public static final int common_signin_btn_light_text_default = 2131034148;
    public static final int common_signin_btn_light_text_disabled = 2131034149;
    public static final int common_signin_btn_light_text_focused = 2131034150;
    public static final int common_signin_btn_light_text_pressed = 2131034151;
    public static final int common_signin_btn_text_dark = 2131034152;
    public static final int common_signin_btn_text_light = 2131034153;

    private color()
    {
    }
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2131165245;
    public static final int common_ic_googleplayservices = 2131165246;
    public static final int common_signin_btn_icon_dark = 2131165247;
    public static final int common_signin_btn_icon_disabled_dark = 2131165248;
    public static final int common_signin_btn_icon_disabled_focus_dark = 2131165249;
    public static final int common_signin_btn_icon_disabled_focus_light = 2131165250;
    public static final int common_signin_btn_icon_disabled_light = 2131165251;
    public static final int common_signin_btn_icon_focus_dark = 2131165252;
    public static final int common_signin_btn_icon_focus_light = 2131165253;
    public static final int common_signin_btn_icon_light = 2131165254;
    public static final int common_signin_btn_icon_normal_dark = 2131165255;
    public static final int common_signin_btn_icon_normal_light = 2131165256;
    public static final int common_signin_btn_icon_pressed_dark = 2131165257;
    public static final int common_signin_btn_icon_pressed_light = 2131165258;
    public static final int common_signin_btn_text_dark = 2131165259;
    public static final int common_signin_btn_text_disabled_dark = 2131165260;
    public static final int common_signin_btn_text_disabled_focus_dark = 2131165261;
    public static final int common_signin_btn_text_disabled_focus_light = 2131165262;
    public static final int common_signin_btn_text_disabled_light = 2131165263;
    public static final int common_signin_btn_text_focus_dark = 2131165264;
    public static final int common_signin_btn_text_focus_light = 2131165265;
    public static final int common_signin_btn_text_light = 2131165266;
    public static final int common_signin_btn_text_normal_dark = 2131165267;
    public static final int common_signin_btn_text_normal_light = 2131165268;
    public static final int common_signin_btn_text_pressed_dark = 2131165269;
    public static final int common_signin_btn_text_pressed_light = 2131165270;

    private drawable()
    {
    }
  }

  public static final class id
  {
    public static final int adjust_height = 2131230736;
    public static final int adjust_width = 2131230737;
    public static final int hybrid = 2131230771;
    public static final int none = 2131230790;
    public static final int normal = 2131230791;
    public static final int satellite = 2131230799;
    public static final int terrain = 2131230817;
    public static final int wrap_content = 2131230840;

    private id()
    {
    }
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131296257;

    private integer()
    {
    }
  }

  public static final class string
  {
    public static final int auth_google_play_services_client_facebook_display_name = 2131558422;
    public static final int auth_google_play_services_client_google_display_name = 2131558423;
    public static final int common_android_wear_notification_needs_update_text = 2131558432;
    public static final int common_android_wear_update_text = 2131558433;
    public static final int common_android_wear_update_title = 2131558434;
    public static final int common_google_play_services_api_unavailable_text = 2131558435;
    public static final int common_google_play_services_enable_button = 2131558436;
    public static final int common_google_play_services_enable_text = 2131558437;
    public static final int common_google_play_services_enable_title = 2131558438;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131558439;
    public static final int common_google_play_services_install_button = 2131558440;
    public static final int common_google_play_services_install_text_phone = 2131558441;
    public static final int common_google_play_services_install_text_tablet = 2131558442;
    public static final int common_google_play_services_install_title = 2131558443;
    public static final int common_google_play_services_invalid_account_text = 2131558444;
    public static final int common_google_play_services_invalid_account_title = 2131558445;
    public static final int common_google_play_services_needs_enabling_title = 2131558446;
    public static final int common_google_play_services_network_error_text = 2131558447;
    public static final int common_google_play_services_network_error_title = 2131558448;
    public static final int common_google_play_services_notification_needs_update_title = 2131558449;
    public static final int common_google_play_services_notification_ticker = 2131558450;
    public static final int common_google_play_services_sign_in_failed_text = 2131558451;
    public static final int common_google_play_services_sign_in_failed_title = 2131558452;
    public static final int common_google_play_services_unknown_issue = 2131558453;
    public static final int common_google_play_services_unsupported_text = 2131558454;
    public static final int common_google_play_services_unsupported_title = 2131558455;
    public static final int common_google_play_services_update_button = 2131558456;
    public static final int common_google_play_services_update_text = 2131558457;
    public static final int common_google_play_services_update_title = 2131558458;
    public static final int common_google_play_services_updating_text = 2131558459;
    public static final int common_google_play_services_updating_title = 2131558460;
    public static final int common_open_on_phone = 2131558461;
    public static final int common_signin_button_text = 2131558462;
    public static final int common_signin_button_text_long = 2131558463;

    private string()
    {
    }
  }

  public static final class styleable
  {
    public static final int[] LoadingImageView = { 2130903086, 2130903128, 2130903129 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] MapAttrs = { 2130903074, 2130903081, 2130903082, 2130903083, 2130903084, 2130903085, 2130903142, 2130903144, 2130903212, 2130903213, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903228 };
    public static final int MapAttrs_ambientEnabled = 0;
    public static final int MapAttrs_cameraBearing = 1;
    public static final int MapAttrs_cameraTargetLat = 2;
    public static final int MapAttrs_cameraTargetLng = 3;
    public static final int MapAttrs_cameraTilt = 4;
    public static final int MapAttrs_cameraZoom = 5;
    public static final int MapAttrs_liteMode = 6;
    public static final int MapAttrs_mapType = 7;
    public static final int MapAttrs_uiCompass = 8;
    public static final int MapAttrs_uiMapToolbar = 9;
    public static final int MapAttrs_uiRotateGestures = 10;
    public static final int MapAttrs_uiScrollGestures = 11;
    public static final int MapAttrs_uiTiltGestures = 12;
    public static final int MapAttrs_uiZoomControls = 13;
    public static final int MapAttrs_uiZoomGestures = 14;
    public static final int MapAttrs_useViewLifecycle = 15;
    public static final int MapAttrs_zOrderOnTop = 16;

    private styleable()
    {
    }
  }
}
