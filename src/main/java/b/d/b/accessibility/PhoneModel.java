/*
 * Phone models, each with a code string, plus UNKNOWN as a catch-all. UnsupportedPhoneRunnable
 * accepts only three of the constants.
 */
package b.d.b.accessibility;

public enum PhoneModel {
    UNKNOWN("unknown"),
    HUAWEI_MATE_30("TAS-"),
    HUAWEI_MATE_30_PRO("LIO-"),
    HUAWEI_MATE_40("OCE-"),
    HUAWEI_MATE_40_PRO("NOH-"),
    HUAWEI_MATE_40_PRO_PLUS("NOP-"),
    HUAWEI_P30("ELE-"),
    HUAWEI_P50("ABR-"),
    HUAWEI_P50_PRO("JAD-"),
    MI_10("Mi 10");

    public String code;

    PhoneModel(String s) {
        code = s;
    }
}
