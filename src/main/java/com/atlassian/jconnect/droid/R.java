package com.atlassian.jconnect.droid;

public final class R {
    public static final class color {
        public static final int edit_field_end_color=0x7f070003;
        public static final int edit_field_start_color=0x7f070002;
        public static final int edit_field_text_color=0x7f070004;
        public static final int input_container_bg_end=0x7f070001;
        public static final int input_container_bg_start=0x7f070000;
        public static final int jconnect_droid_color_atlassian_blue=0x7f07000c;
        public static final int jconnect_droid_color_lavender=0x7f07000b;
        public static final int preview_button_bg_end=0x7f07000a;
        public static final int preview_button_bg_start=0x7f070009;
        public static final int preview_button_text_color=0x7f070008;
        public static final int send_button_bg_end=0x7f070007;
        public static final int send_button_bg_start=0x7f070006;
        public static final int send_button_text_color=0x7f070005;
    }
    public static final class dimen {
        public static final int send_button_text_size=0x7f090000;
    }
    public static final class drawable {
        public static final int edit_text_bg=0x7f0200e0;
        public static final int ic_menu_refresh=0x7f020145;
        public static final int ic_menu_send=0x7f020146;
        public static final int ic_menu_view=0x7f020147;
        public static final int icon=0x7f02016c;
        public static final int input_container_bg=0x7f020172;
        public static final int jconnect_droid_ic_audio=0x7f020173;
        public static final int jconnect_droid_ic_gallery=0x7f020174;
        public static final int jconnect_droid_ic_menu_attachment=0x7f020175;
        public static final int jconnect_droid_ic_recording=0x7f020176;
        public static final int send_button=0x7f020196;
        public static final int send_button_bg_selector=0x7f020197;
        public static final int send_button_touch=0x7f020198;
    }
    public static final class id {
        public static final int feedback_text=0x7f080142;
        public static final int item_content=0x7f080139;
        public static final int jconnect_droid_id_new_feedback_notification=0x7f080000;
        public static final int listViewAttachments=0x7f08014a;
        public static final int preview_button=0x7f080143;
        public static final int submit_button=0x7f080145;
        public static final int textViewAttachments=0x7f080149;
        public static final int textViewConfNote=0x7f08014c;
        public static final int textViewConfidentiality=0x7f08014b;
        public static final int textViewMessage=0x7f080148;
        public static final int textViewReportText=0x7f080147;
        public static final int view1=0x7f080105;
        public static final int view2=0x7f080144;
        public static final int view3=0x7f080146;
    }
    public static final class layout {
        public static final int feedback_item=0x7f030052;
        public static final int jconnect_droid_feedback=0x7f030058;
        public static final int jconnect_droid_view_feedback=0x7f030059;
    }
    public static final class string {
        public static final int feedback_cancel=0x7f06001a;
        public static final int feedback_dialog_message=0x7f06001b;
        public static final int feedback_send=0x7f060019;
        public static final int jconnect_droid_app_name=0x7f060003;
        public static final int jconnect_droid_attachments=0x7f060014;
        public static final int jconnect_droid_cannot_open=0x7f060015;
        public static final int jconnect_droid_confidentiality=0x7f060013;
        public static final int jconnect_droid_confidentiality_text=0x7f060017;
        public static final int jconnect_droid_config_api_key=0x7f060002;
        public static final int jconnect_droid_config_project=0x7f060001;
        public static final int jconnect_droid_config_server_url=0x7f060000;
        public static final int jconnect_droid_create_feedback=0x7f060004;
        public static final int jconnect_droid_create_feedback_desc=0x7f060005;
        public static final int jconnect_droid_feedback_inbox=0x7f060006;
        public static final int jconnect_droid_feedback_max_size=0x7f060018;
        public static final int jconnect_droid_feedback_placeholder=0x7f060007;
        public static final int jconnect_droid_feedback_sending_failed=0x7f06000b;
        public static final int jconnect_droid_feedback_sent=0x7f06000a;
        public static final int jconnect_droid_logs_attached=0x7f060016;
        public static final int jconnect_droid_me=0x7f060011;
        public static final int jconnect_droid_no_config_property=0x7f060008;
        public static final int jconnect_droid_no_response=0x7f06000c;
        public static final int jconnect_droid_preview=0x7f06000f;
        public static final int jconnect_droid_report_text=0x7f060012;
        public static final int jconnect_droid_send=0x7f06000d;
        public static final int jconnect_droid_sending_feedback=0x7f060009;
        public static final int jconnect_droid_sent=0x7f060010;
        public static final int jconnect_droid_view=0x7f06000e;
    }
    public static final class style {
        public static final int feedback_textview=0x7f0a000d;
        public static final int jconnect=0x7f0a0000;
        public static final int jconnect_droid=0x7f0a0001;
        public static final int jconnect_droid_style=0x7f0a0002;
        public static final int jconnect_droid_style_divider=0x7f0a0008;
        public static final int jconnect_droid_style_header_item=0x7f0a0007;
        public static final int jconnect_droid_style_input_container=0x7f0a0005;
        public static final int jconnect_droid_style_light_divider=0x7f0a000a;
        public static final int jconnect_droid_style_main=0x7f0a0003;
        public static final int jconnect_droid_style_main_font=0x7f0a000b;
        public static final int jconnect_droid_style_message_item=0x7f0a0006;
        public static final int jconnect_droid_style_padded_divider_container=0x7f0a0009;
        public static final int jconnect_droid_style_secondary=0x7f0a0004;
        public static final int jconnect_droid_style_secondary_font=0x7f0a000c;
    }
}
