/*
 * Maps international dialing codes to country constants, each holding the digit count of its code
 * and an expected phone number length. Constants built with only a code get the default maximum of
 * 15 digits. DEFAULT, built with no arguments, covers input that matches no code. getCountryCode
 * picks a constant by testing which codes a digit string starts with, and callers then read that
 * constant's code, code length and number length.
 */
package ru.pelraro.registration.ui;

public enum CountryCode {
    /**
     * Several constants share one code (RU and KZ use 7; CA, PR and US use 1; AU, CX and CC use
     * 61; GB and IM use 44), so a lookup by code alone cannot tell them apart.
     */
    RU(7, 10),
    AF(93),
    AL(355, 9),
    DZ(213),
    AD(376, 9),
    AO(244),
    AQ(672),
    AR(54),
    AM(374, 8),
    AW(297),
    AU(61),
    AT(43, 13),
    AZ(994, 9),
    BH(973),
    BD(880),
    BY(375, 9),
    BE(32, 9),
    BZ(501),
    BJ(229),
    BT(975),
    BO(591),
    BA(387, 8),
    BW(267),
    BR(55),
    BN(673),
    BG(359, 9),
    BF(226),
    MM(95),
    BI(257),
    KH(855),
    CM(237),
    CA(1),
    CV(238),
    CF(236),
    TD(235),
    CL(56),
    CN(86),
    CX(61),
    CC(61),
    CO(57),
    KM(269),
    CG(242),
    CD(243),
    CK(682),
    CR(506),
    HR(385, 9),
    CU(53),
    CY(357, 8),
    CZ(420, 9),
    DK(45, 8),
    DJ(253),
    TL(670),
    EC(593),
    EG(20),
    SV(503),
    GQ(240),
    ER(291),
    EE(372, 8),
    ET(251),
    FK(500),
    FO(298),
    FJ(679),
    FI(358, 12),
    FR(33, 9),
    PF(689),
    GA(241),
    GM(220),
    GE(995, 9),
    DE(49, 12),
    GH(233),
    GI(350, 8),
    GR(30, 10),
    GL(299),
    GT(502),
    GN(224),
    GW(245),
    GY(592),
    HT(509),
    HN(504),
    HK(852),
    HU(36, 9),
    IN(91),
    ID(62),
    IR(98),
    IQ(964),
    IS(354, 9),
    IE(353, 10),
    IM(44, 10),
    IL(972),
    IT(39, 12),
    CI(225),
    JP(81),
    JO(962),
    KZ(7, 10),
    KE(254),
    KI(686),
    KW(965),
    KG(996),
    LA(856),
    LV(371, 8),
    LB(961),
    LS(266),
    LR(231),
    LY(218),
    LI(423, 12),
    LT(370, 8),
    LU(352, 9),
    MO(853),
    MK(389, 8),
    MG(261),
    MW(265),
    MY(60),
    MV(960),
    ML(223),
    MT(356, 8),
    MH(692),
    MR(222),
    MU(230),
    YT(262),
    MX(52),
    FM(691),
    MD(373, 8),
    MC(377, 9),
    MN(976),
    ME(382),
    MA(212),
    MZ(258),
    NA(264),
    NR(674),
    NP(977),
    NL(31, 10),
    AN(599),
    NC(687),
    NZ(64),
    NI(505),
    NE(227),
    NG(234),
    NU(683),
    KP(850),
    NO(47, 12),
    OM(968),
    PK(92),
    PW(680),
    PA(507),
    PG(675),
    PY(595),
    PE(51),
    PH(63),
    PN(870),
    PL(48, 9),
    PT(351, 9),
    PR(1),
    QA(974),
    RO(40, 9),
    RW(250),
    BL(590),
    WS(685),
    SM(378, 12),
    ST(239),
    SA(966),
    SN(221),
    RS(381, 9),
    SC(248),
    SL(232),
    SG(65),
    SK(421, 9),
    SI(386, 8),
    SB(677),
    SO(252),
    ZA(27),
    KR(82),
    ES(34, 9),
    LK(94),
    SH(290),
    PM(508),
    SD(249),
    SR(597),
    SZ(268),
    SE(46, 9),
    CH(41, 9),
    SY(963),
    TW(886),
    TJ(992),
    TZ(255),
    TH(66),
    TG(228),
    TK(690),
    TO(676),
    TN(216),
    TR(90, 10),
    TM(993),
    TV(688),
    AE(971),
    UG(256),
    GB(44, 10),
    UA(380, 9),
    UY(598),
    US(1),
    UZ(998),
    VU(678),
    VE(58),
    VN(84),
    WF(681),
    YE(967),
    ZM(260),
    ZW(263),

    /**
     * DEFAULT never assigns mCode, so its code is 0 and its code length is 3 rather than the digit
     * count of 0.
     */
    DEFAULT;

    public static final int DEFAULT_MAX_PHONE_NUMBER_LENGTH = 15;
    public static final int DEFAULT_MIN_PHONE_NUMBER_LENGTH = 5;
    public static final int MAX_PHONE_CODE_LENGTH = 3;

    /**
     * This field is left unassigned for DEFAULT, so it holds the int default 0.
     */
    private int mCode;
    private final int mCodeLength;
    private final int mPhoneNumberLength;

    CountryCode() {
        mCodeLength = MAX_PHONE_CODE_LENGTH;
        mPhoneNumberLength = DEFAULT_MAX_PHONE_NUMBER_LENGTH;
    }

    CountryCode(int code) {
        this(code, DEFAULT_MAX_PHONE_NUMBER_LENGTH);
    }

    CountryCode(int code, int phoneNumberLength) {
        mCode = code;
        // This is the digit count of the code, e.g. 375 gives 3 and 7 gives 1.
        mCodeLength = String.valueOf(mCode).length();
        mPhoneNumberLength = phoneNumberLength;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Walks the constants in declaration order and keeps one whose decimal code is a prefix of
     * codeStr, falling back to DEFAULT when none matches; e.g. "375291234567" matches only BY
     * through 375. A null codeStr throws NullPointerException at startsWith, and a string starting
     * with "0" matches DEFAULT's code 0 inside the loop.
     */
    public static CountryCode getCountryCode(String codeStr) {
        CountryCode result = null;
        for (CountryCode countryCode : values()) {
            if (codeStr.startsWith(String.valueOf(countryCode.getCode())) &&
                    (result == null ||
                            String.valueOf(countryCode.getCode()).length() > String.valueOf(countryCode.getCode()).length())) {
                result = countryCode;
            }
        }

        // This is reached only when no code prefixes codeStr, such as for an empty string, since
        // no code's decimal form is empty.
        if (result == null) {
            result = DEFAULT;
        }

        return result;
    }

    public int getPhoneNumberLength() {
        return mPhoneNumberLength;
    }

    public int getPhoneCodeLength() {
        return mCodeLength;
    }
}
