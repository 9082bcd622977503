package com.pelbevex.storefront;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_whatsapp_brand = 0x7f080094;

        private drawable() {}
    }

    public static final class font {
        public static int almarai_bold = 0x7f090000;
        public static int almarai_light = 0x7f090001;
        public static int almarai_regular = 0x7f090002;
        public static int amiri_bold = 0x7f090003;
        public static int amiri_regular = 0x7f090004;
        public static int arefruqaa_bold = 0x7f090005;
        public static int arefruqaa_regular = 0x7f090006;
        public static int baloobhaijaan_bold = 0x7f090007;
        public static int baloobhaijaan_regular = 0x7f090008;
        public static int bebasneue_regular = 0x7f090009;
        public static int cairo_bold = 0x7f09000a;
        public static int cairo_light = 0x7f09000b;
        public static int cairo_regular = 0x7f09000c;
        public static int changa_bold = 0x7f09000d;
        public static int changa_light = 0x7f09000e;
        public static int changa_regular = 0x7f09000f;
        public static int elmessiri_bold = 0x7f090010;
        public static int elmessiri_regular = 0x7f090011;
        public static int ibmplexarabic_bold = 0x7f090012;
        public static int ibmplexarabic_light = 0x7f090013;
        public static int ibmplexarabic_regular = 0x7f090014;
        public static int inter_bold = 0x7f090015;
        public static int inter_light = 0x7f090016;
        public static int inter_regular = 0x7f090017;
        public static int jomhuria_regular = 0x7f090018;
        public static int kufam_bold = 0x7f090019;
        public static int kufam_regular = 0x7f09001a;
        public static int lalezar_regular = 0x7f09001b;
        public static int lateef_bold = 0x7f09001c;
        public static int lateef_light = 0x7f09001d;
        public static int lateef_regular = 0x7f09001e;
        public static int lato_bold = 0x7f09001f;
        public static int lato_light = 0x7f090020;
        public static int lato_regular = 0x7f090021;
        public static int lemonada_bold = 0x7f090022;
        public static int lemonada_light = 0x7f090023;
        public static int lemonada_regular = 0x7f090024;
        public static int lobster_regular = 0x7f090025;
        public static int mada_bold = 0x7f090026;
        public static int mada_light = 0x7f090027;
        public static int mada_regular = 0x7f090028;
        public static int marhey_bold = 0x7f090029;
        public static int marhey_regular = 0x7f09002a;
        public static int montserrat_bold = 0x7f09002b;
        public static int montserrat_light = 0x7f09002c;
        public static int montserrat_regular = 0x7f09002d;
        public static int notokufi_bold = 0x7f09002e;
        public static int notokufi_regular = 0x7f09002f;
        public static int notonaskh_bold = 0x7f090030;
        public static int notonaskh_regular = 0x7f090031;
        public static int notosansarabic_bold = 0x7f090032;
        public static int notosansarabic_regular = 0x7f090033;
        public static int opensans_bold = 0x7f090034;
        public static int opensans_light = 0x7f090035;
        public static int opensans_regular = 0x7f090036;
        public static int oswald_bold = 0x7f090037;
        public static int oswald_light = 0x7f090038;
        public static int oswald_regular = 0x7f090039;
        public static int pacifico_regular = 0x7f09003a;
        public static int poppins_bold = 0x7f09003b;
        public static int poppins_light = 0x7f09003c;
        public static int poppins_regular = 0x7f09003d;
        public static int rakkas_regular = 0x7f09003e;
        public static int readexpro_bold = 0x7f09003f;
        public static int readexpro_light = 0x7f090040;
        public static int readexpro_regular = 0x7f090041;
        public static int reemkufi_bold = 0x7f090042;
        public static int reemkufi_regular = 0x7f090043;
        public static int rubik_bold = 0x7f090044;
        public static int rubik_light = 0x7f090045;
        public static int rubik_regular = 0x7f090046;
        public static int scheherazade_bold = 0x7f090047;
        public static int scheherazade_regular = 0x7f090048;
        public static int tajawal_bold = 0x7f090049;
        public static int tajawal_light = 0x7f09004a;
        public static int tajawal_regular = 0x7f09004b;
        public static int vazirmatn_bold = 0x7f09004c;
        public static int vazirmatn_light = 0x7f09004d;
        public static int vazirmatn_regular = 0x7f09004e;

        private font() {}
    }
}
