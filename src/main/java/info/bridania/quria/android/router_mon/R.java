package info.bridania.quria.android.router_mon;

public final class R {
    public static final class array {
        public static final int spinnerAppealItem=0x7f050001;
        public static final int spinnerNotifyItem=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int b_0=0x7f020000;
        public static final int b_1=0x7f020001;
        public static final int b_2=0x7f020002;
        public static final int b_3=0x7f020003;
        public static final int b_4=0x7f020004;
        public static final int b_c_0=0x7f020005;
        public static final int b_c_1=0x7f020006;
        public static final int b_c_2=0x7f020007;
        public static final int b_c_3=0x7f020008;
        public static final int b_c_4=0x7f020009;
        public static final int d_0=0x7f02000a;
        public static final int d_1=0x7f02000b;
        public static final int d_2=0x7f02000c;
        public static final int d_3=0x7f02000d;
        public static final int d_em_0=0x7f02000e;
        public static final int d_em_1=0x7f02000f;
        public static final int d_em_2=0x7f020010;
        public static final int d_em_3=0x7f020011;
        public static final int d_sb_0=0x7f020012;
        public static final int d_sb_1=0x7f020013;
        public static final int d_sb_2=0x7f020014;
        public static final int d_sb_3=0x7f020015;
        public static final int ico_server=0x7f020016;
        public static final int icon=0x7f020017;
        public static final int s_0=0x7f020018;
        public static final int s_1=0x7f020019;
        public static final int s_2=0x7f02001a;
        public static final int s_3=0x7f02001b;
        public static final int s_3g_0=0x7f02001c;
        public static final int s_3g_1=0x7f02001d;
        public static final int s_3g_2=0x7f02001e;
        public static final int s_3g_3=0x7f02001f;
        public static final int s_em_0=0x7f020020;
        public static final int s_em_1=0x7f020021;
        public static final int s_em_2=0x7f020022;
        public static final int s_em_3=0x7f020023;
        public static final int s_lte_0=0x7f020024;
        public static final int s_lte_1=0x7f020025;
        public static final int s_lte_2=0x7f020026;
        public static final int s_lte_3=0x7f020027;
        public static final int s_out=0x7f020028;
        public static final int s_r_0=0x7f020029;
        public static final int s_r_1=0x7f02002a;
        public static final int s_r_2=0x7f02002b;
        public static final int s_r_3=0x7f02002c;
        public static final int s_sb_0=0x7f02002d;
        public static final int s_sb_1=0x7f02002e;
        public static final int s_sb_2=0x7f02002f;
        public static final int s_sb_3=0x7f020030;
        public static final int s_wimax_0=0x7f020031;
        public static final int s_wimax_1=0x7f020032;
        public static final int s_wimax_2=0x7f020033;
        public static final int s_wimax_3=0x7f020034;
        public static final int s_wire=0x7f020035;
        public static final int s_wlan_0=0x7f020036;
        public static final int s_wlan_1=0x7f020037;
        public static final int s_wlan_2=0x7f020038;
        public static final int s_wlan_3=0x7f020039;
    }
    public static final class id {
        public static final int appeal_spinner=0x7f060011;
        public static final int autoDetectButton=0x7f060006;
        public static final int autostart=0x7f06000e;
        public static final int checkAutoFollow=0x7f06000f;
        public static final int checkedTextView1=0x7f060000;
        public static final int checkedTextView2=0x7f060003;
        public static final int gatewayText=0x7f060004;
        public static final int linearLayout1=0x7f060009;
        public static final int linearLayout2=0x7f06000a;
        public static final int linearLayout3=0x7f060016;
        public static final int model=0x7f060005;
        public static final int notifyButton=0x7f060001;
        public static final int notify_spinner=0x7f06000d;
        public static final int passwd=0x7f060018;
        public static final int remoteStartButton=0x7f060007;
        public static final int remoteStopButton=0x7f060008;
        public static final int removeButton=0x7f060002;
        public static final int settings_root=0x7f06000b;
        public static final int textView1=0x7f06000c;
        public static final int textView2=0x7f060010;
        public static final int textView3=0x7f060012;
        public static final int textView4=0x7f060014;
        public static final int textView5=0x7f060017;
        public static final int textView7=0x7f060013;
        public static final int userid=0x7f060015;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int settings=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int autoDetectButton=0x7f040005;
        public static final int input_hostaddr=0x7f040012;
        public static final int input_password=0x7f040010;
        public static final int menu_hostaddr=0x7f040013;
        public static final int notifyBattery=0x7f04000d;
        public static final int notifyButton=0x7f040003;
        public static final int notifySelect=0x7f04000b;
        public static final int notifySignal=0x7f04000c;
        public static final int password=0x7f04000f;
        public static final int remote=0x7f040002;
        public static final int remoteStartButton=0x7f040009;
        public static final int remoteStopButton=0x7f04000a;
        public static final int removeButton=0x7f040004;
        public static final int restart=0x7f040011;
        public static final int routerAddr=0x7f040006;
        public static final int routerModel=0x7f040007;
        public static final int server_name=0x7f040001;
        public static final int setting_autofollow=0x7f04001e;
        public static final int setting_networkswitch=0x7f04001d;
        public static final int settings_autostart=0x7f040016;
        public static final int settings_cancel=0x7f04001b;
        public static final int settings_notify=0x7f040014;
        public static final int settings_notifyAppeal=0x7f04001c;
        public static final int settings_ok=0x7f04001a;
        public static final int settings_password=0x7f040019;
        public static final int settings_routerid=0x7f040017;
        public static final int settings_routerid2=0x7f040020;
        public static final int settings_startup=0x7f040015;
        public static final int settings_title=0x7f04001f;
        public static final int settings_userid=0x7f040018;
        public static final int show=0x7f040008;
        public static final int userid=0x7f04000e;
    }
}
