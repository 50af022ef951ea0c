package com.renvonix.serverdx;

public final class R {

    private R() {}

    public static final class array {
        private array() {}
        public static int repeatbeep  = 0x7f030000;
        public static int repeatbeepv = 0x7f030001;
        public static int timingbeep  = 0x7f030002;
        public static int timingbeepv = 0x7f030003;
    }

    public static final class color {
        private color() {}
        public static int black        = 0x7f060021;
        public static int purple_200   = 0x7f0602f8;
        public static int purple_500   = 0x7f0602f9;
        public static int purple_700   = 0x7f0602fa;
        public static int teal_200     = 0x7f060307;
        public static int teal_700     = 0x7f060308;
        public static int white        = 0x7f06030d;
    }

    public static final class drawable {
        private drawable() {}
        public static int baseline_cancel_24_w         = 0x7f08007b;
        public static int baseline_cancel_24           = 0x7f08007a;
        public static int baseline_restore_from_trash_24 = 0x7f08007d;
        public static int baseline_notifications_24    = 0x7f08007c;
        public static int baseline_save_24             = 0x7f08007e;
        public static int baseline_save_24_w           = 0x7f08007f;
        public static int ic_launcher_background       = 0x7f080097;
        public static int ic_launcher_foreground       = 0x7f080098;
    }

    public static final class id {
        private id() {}
        public static int addButton             = 0x7f090044;
        public static int afterRadioButton      = 0x7f090045;
        public static int afterRadioButtonb     = 0x7f090046;
        public static int beepCheckBox          = 0x7f090057;
        public static int beepPositionPinRadioGroup = 0x7f090058;
        public static int beepRepeatSpinner     = 0x7f090059;
        public static int beepTimingSpinner     = 0x7f09005a;
        public static int beforeRadioButton     = 0x7f09005b;
        public static int beforeRadioButtonb    = 0x7f09005c;
        public static int bothRadioButton       = 0x7f090060;
        public static int bothRadioButtonb      = 0x7f090061;
        public static int cancelFab             = 0x7f090065;
        public static int cashDrawerCheckBox    = 0x7f090067;
        public static int cutterCheckBox        = 0x7f090087;
        public static int drawerPinRadioGroup   = 0x7f0900a0;
        public static int drawerPositionPinRadioGroup = 0x7f0900a1;
        public static int drawerPulseTime       = 0x7f0900a2;
        public static int ipPortRecyclerView    = 0x7f0900dd;
        public static int ipPrinterEditText     = 0x7f0900de;
        public static int ipTextView            = 0x7f0900df;
        public static int itemCountTextView     = 0x7f0900e2;
        public static int pin2RadioButton       = 0x7f090157;
        public static int pin5RadioButton       = 0x7f090158;
        public static int portPrinterEditText   = 0x7f09015a;
        public static int portServerEditText    = 0x7f09015b;
        public static int printerPortTextView   = 0x7f09015f;
        public static int saveFab               = 0x7f09016d;
        public static int serverPortTextView    = 0x7f090185;
        public static int timingToWait          = 0x7f0901c5;
    }

    public static final class layout {
        private layout() {}
        public static int configuration      = 0x7f0c001c;
        public static int dialog_add_printer = 0x7f0c002d;
        public static int item_ip_port       = 0x7f0c0030;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_ServerDX = 0x7f110277;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules           = 0x7f130000;
        public static int data_extraction_rules  = 0x7f130001;
    }
}
