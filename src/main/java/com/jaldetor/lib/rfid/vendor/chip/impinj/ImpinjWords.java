/*
 * Holds 16-bit word limits, tables of fixed command and response code values, and a helper that
 * splits a 16-bit word into bit fields. The top-level constants and both code tables are
 * compile-time constants, so reading them needs no instance and no call order. Java copies such
 * constants into the code that reads them, so changing a value means rebuilding every class that
 * uses it. WordFields is the only part with state: its constructor masks an int to 16 bits and
 * fills four public fields from fixed bit positions, after which they are plain data. The code
 * tables and WordFields never refer to each other; a caller matches them by widening a short code
 * to int.
 */
package com.jaldetor.lib.rfid.vendor.chip.impinj;

/**
 * Acts only as a holder with no instance fields or methods of its own. An instance is needed only
 * to build a WordFields, because that nested class is not static.
 */
public class ImpinjWords {
    /**
     * Largest unsigned 16-bit value, 65535. It equals the mask the WordFields constructor applies,
     * so WordFields.word can never exceed it.
     */
    public static final int MAX_WORD = 0xFFFF;
    /**
     * The int 1, the lowest bit on its own. Passed to WordFields it lands in nibble, so new
     * WordFields(ONE) gives nibble 1 and byteValue, flags 0, with word 1.
     */
    public static final int ONE = 0x0001;

    /**
     * IMPINJ_BLOCK_NUM and IMPINJ_BLOCK_END hold the same value, so a test against either gives
     * the same answer. They are still separate names, and editing one does not change the other.
     */
    public static final int IMPINJ_BLOCK_NUM = 0xFDBF;
    public static final int IMPINJ_BLOCK_END = 0xFDBF;
    /**
     * One below IMPINJ_BLOCK_END, so IMPINJ_BLOCK_END - 1 == IMPINJ_BLOCK_PREV holds; keep them in
     * step if either is edited. Both fit in 16 bits and are valid WordFields input: 0xFDBE splits
     * into byteValue 0xFD, flags 2 and nibble 0xE.
     */
    public static final int IMPINJ_BLOCK_PREV = 0xFDBE;

    /**
     * Inner class holding only static final constants, which Java permits because each is a
     * compile-time constant; read them as ImpinjWords.CommandCodes.CODE_n with no instance. A
     * name's number is its value in decimal, e.g. CODE_2852 is 0x0b24 = 11 * 256 + 36.
     */
    public class CommandCodes {
        /**
         * Declared short. Every value up to CODE_3840 is at most 0x0f00, far below the short limit
         * 32767, so all are positive and widen unchanged when compared with an int word.
         */
        public static final short CODE_0 = 0x0000;
        public static final short CODE_1 = 0x0001;
        public static final short CODE_2 = 0x0002;
        public static final short CODE_3 = 0x0003;
        public static final short CODE_4 = 0x0004;
        public static final short CODE_5 = 0x0005;
        public static final short CODE_6 = 0x0006;
        public static final short CODE_7 = 0x0007;
        public static final short CODE_8 = 0x0008;
        public static final short CODE_9 = 0x0009;
        public static final short CODE_10 = 0x000a;
        public static final short CODE_11 = 0x000b;
        public static final short CODE_12 = 0x000c;
        public static final short CODE_13 = 0x000d;
        public static final short CODE_14 = 0x000e;
        public static final short CODE_15 = 0x000f;
        public static final short CODE_16 = 0x0010;
        public static final short CODE_17 = 0x0011;
        public static final short CODE_18 = 0x0012;

        /**
         * From here the table is grouped by high byte, 0x01xx, then 0x02xx and on up to 0x0cxx,
         * with the low byte counting up inside each group.
         */
        public static final short CODE_256 = 0x0100;
        public static final short CODE_257 = 0x0101;
        public static final short CODE_258 = 0x0102;

        public static final short CODE_260 = 0x0104;
        public static final short CODE_261 = 0x0105;
        public static final short CODE_262 = 0x0106;
        public static final short CODE_263 = 0x0107;
        public static final short CODE_264 = 0x0108;
        public static final short CODE_265 = 0x0109;
        public static final short CODE_266 = 0x010a;
        public static final short CODE_267 = 0x010b;
        public static final short CODE_268 = 0x010c;
        public static final short CODE_269 = 0x010d;
        public static final short CODE_270 = 0x010e;

        public static final short CODE_272 = 0x0110;
        public static final short CODE_273 = 0x0111;
        public static final short CODE_274 = 0x0112;
        public static final short CODE_275 = 0x0113;
        public static final short CODE_276 = 0x0114;
        public static final short CODE_277 = 0x0115;
        public static final short CODE_278 = 0x0116;

        public static final short CODE_288 = 0x0120;
        public static final short CODE_289 = 0x0121;

        public static final short CODE_291 = 0x0123;
        public static final short CODE_292 = 0x0124;
        public static final short CODE_293 = 0x0125;
        public static final short CODE_294 = 0x0126;
        public static final short CODE_295 = 0x0127;
        public static final short CODE_296 = 0x0128;

        public static final short CODE_512 = 0x0200;
        public static final short CODE_513 = 0x0201;
        public static final short CODE_514 = 0x0202;
        public static final short CODE_515 = 0x0203;
        public static final short CODE_516 = 0x0204;
        public static final short CODE_517 = 0x0205;

        public static final short CODE_768 = 0x0300;
        public static final short CODE_769 = 0x0301;
        public static final short CODE_771 = 0x0303;
        public static final short CODE_774 = 0x0306;
        public static final short CODE_775 = 0x0307;
        public static final short CODE_778 = 0x030a;
        public static final short CODE_780 = 0x030c;
        public static final short CODE_781 = 0x030d;
        public static final short CODE_782 = 0x030e;
        public static final short CODE_1024 = 0x0400;
        public static final short CODE_1025 = 0x0401;
        public static final short CODE_1032 = 0x0408;
        public static final short CODE_1033 = 0x0409;
        public static final short CODE_1034 = 0x040a;
        public static final short CODE_1280 = 0x0500;
        public static final short CODE_1281 = 0x0501;
        public static final short CODE_1282 = 0x0502;
        public static final short CODE_1283 = 0x0503;
        public static final short CODE_1284 = 0x0504;
        public static final short CODE_1285 = 0x0505;
        public static final short CODE_1536 = 0x0600;
        public static final short CODE_1537 = 0x0601;
        public static final short CODE_1538 = 0x0602;
        public static final short CODE_1539 = 0x0603;
        public static final short CODE_1792 = 0x0700;
        public static final short CODE_1793 = 0x0701;
        public static final short CODE_1794 = 0x0702;
        public static final short CODE_1795 = 0x0703;
        public static final short CODE_1796 = 0x0704;
        public static final short CODE_1797 = 0x0705;
        public static final short CODE_1798 = 0x0706;
        public static final short CODE_1799 = 0x0707;
        public static final short CODE_2048 = 0x0800;
        public static final short CODE_2049 = 0x0801;
        public static final short CODE_2050 = 0x0802;
        public static final short CODE_2051 = 0x0803;
        public static final short CODE_2052 = 0x0804;
        public static final short CODE_2053 = 0x0805;
        public static final short CODE_2054 = 0x0806;
        public static final short CODE_2055 = 0x0807;
        public static final short CODE_2056 = 0x0808;
        public static final short CODE_2057 = 0x0809;
        public static final short CODE_2058 = 0x080a;
        public static final short CODE_2059 = 0x080b;
        public static final short CODE_2060 = 0x080c;
        public static final short CODE_2304 = 0x0900;
        public static final short CODE_2305 = 0x0901;
        public static final short CODE_2306 = 0x0902;
        public static final short CODE_2307 = 0x0903;
        public static final short CODE_2308 = 0x0904;
        public static final short CODE_2309 = 0x0905;
        public static final short CODE_2310 = 0x0906;
        public static final short CODE_2311 = 0x0907;
        public static final short CODE_2312 = 0x0908;
        public static final short CODE_2313 = 0x0909;
        public static final short CODE_2321 = 0x0911;
        public static final short CODE_2322 = 0x0912;
        public static final short CODE_2323 = 0x0913;
        public static final short CODE_2324 = 0x0914;
        public static final short CODE_2325 = 0x0915;
        public static final short CODE_2326 = 0x0916;
        public static final short CODE_2327 = 0x0917;
        public static final short CODE_2328 = 0x0918;
        public static final short CODE_2329 = 0x0919;
        public static final short CODE_2330 = 0x091a;
        public static final short CODE_2331 = 0x091b;
        public static final short CODE_2332 = 0x091c;
        public static final short CODE_2333 = 0x091d;
        public static final short CODE_2334 = 0x091e;
        public static final short CODE_2335 = 0x091f;
        public static final short CODE_2336 = 0x0920;
        public static final short CODE_2337 = 0x0921;
        /**
         * CODE_2352 to CODE_2354 (0x0930 to 0x0932) have the same values as the ResponseCodes
         * constants of the same names, so a bare number alone does not tell which table it belongs
         * to.
         */
        public static final short CODE_2352 = 0x0930;
        public static final short CODE_2353 = 0x0931;
        public static final short CODE_2354 = 0x0932;
        public static final short CODE_2355 = 0x0933;
        public static final short CODE_2356 = 0x0934;
        public static final short CODE_2357 = 0x0935;
        public static final short CODE_2358 = 0x0936;
        public static final short CODE_2359 = 0x0937;
        public static final short CODE_2360 = 0x0938;
        public static final short CODE_2561 = 0x0a01;
        public static final short CODE_2562 = 0x0a02;
        public static final short CODE_2563 = 0x0a03;
        public static final short CODE_2564 = 0x0a04;
        public static final short CODE_2565 = 0x0a05;
        public static final short CODE_2566 = 0x0a06;
        public static final short CODE_2567 = 0x0a07;
        public static final short CODE_2568 = 0x0a08;
        public static final short CODE_2569 = 0x0a09;
        public static final short CODE_2570 = 0x0a0a;
        public static final short CODE_2571 = 0x0a0b;
        public static final short CODE_2572 = 0x0a0c;
        public static final short CODE_2573 = 0x0a0d;
        public static final short CODE_2574 = 0x0a0e;
        public static final short CODE_2575 = 0x0a0f;
        public static final short CODE_2576 = 0x0a10;
        public static final short CODE_2577 = 0x0a11;
        public static final short CODE_2578 = 0x0a12;
        public static final short CODE_2579 = 0x0a13;
        public static final short CODE_2580 = 0x0a14;
        public static final short CODE_2581 = 0x0a15;
        public static final short CODE_2582 = 0x0a16;
        public static final short CODE_2583 = 0x0a17;
        public static final short CODE_2584 = 0x0a18;
        public static final short CODE_2585 = 0x0a19;
        public static final short CODE_2586 = 0x0a1a;
        /**
         * The 0x0b group is the largest block in this table, running from 0x0b00 to 0x0b94.
         */
        public static final short CODE_2816 = 0x0b00;
        public static final short CODE_2817 = 0x0b01;
        public static final short CODE_2818 = 0x0b02;
        public static final short CODE_2820 = 0x0b04;
        public static final short CODE_2821 = 0x0b05;
        public static final short CODE_2822 = 0x0b06;
        public static final short CODE_2823 = 0x0b07;
        public static final short CODE_2824 = 0x0b08;
        public static final short CODE_2825 = 0x0b09;
        public static final short CODE_2826 = 0x0b0a;
        public static final short CODE_2827 = 0x0b0b;
        public static final short CODE_2829 = 0x0b0d;
        public static final short CODE_2830 = 0x0b0e;
        public static final short CODE_2831 = 0x0b0f;
        public static final short CODE_2832 = 0x0b10;
        public static final short CODE_2833 = 0x0b11;
        public static final short CODE_2834 = 0x0b12;
        public static final short CODE_2835 = 0x0b13;
        public static final short CODE_2836 = 0x0b14;
        public static final short CODE_2837 = 0x0b15;
        public static final short CODE_2838 = 0x0b16;
        public static final short CODE_2842 = 0x0b1a;
        public static final short CODE_2843 = 0x0b1b;
        public static final short CODE_2844 = 0x0b1c;
        public static final short CODE_2845 = 0x0b1d;
        public static final short CODE_2846 = 0x0b1e;
        public static final short CODE_2848 = 0x0b20;
        public static final short CODE_2849 = 0x0b21;
        public static final short CODE_2850 = 0x0b22;
        public static final short CODE_2851 = 0x0b23;
        public static final short CODE_2852 = 0x0b24;
        public static final short CODE_2853 = 0x0b25;
        public static final short CODE_2854 = 0x0b26;
        public static final short CODE_2855 = 0x0b27;
        public static final short CODE_2857 = 0x0b29;
        public static final short CODE_2858 = 0x0b2a;
        public static final short CODE_2859 = 0x0b2b;
        public static final short CODE_2860 = 0x0b2c;
        public static final short CODE_2864 = 0x0b30;
        public static final short CODE_2865 = 0x0b31;
        public static final short CODE_2866 = 0x0b32;
        public static final short CODE_2880 = 0x0b40;
        public static final short CODE_2881 = 0x0b41;
        public static final short CODE_2882 = 0x0b42;
        public static final short CODE_2883 = 0x0b43;
        public static final short CODE_2884 = 0x0b44;
        public static final short CODE_2885 = 0x0b45;
        public static final short CODE_2886 = 0x0b46;
        public static final short CODE_2887 = 0x0b47;
        public static final short CODE_2888 = 0x0b48;
        public static final short CODE_2889 = 0x0b49;
        public static final short CODE_2890 = 0x0b4a;
        public static final short CODE_2894 = 0x0b4e;
        public static final short CODE_2896 = 0x0b50;
        public static final short CODE_2897 = 0x0b51;
        public static final short CODE_2898 = 0x0b52;
        public static final short CODE_2899 = 0x0b53;
        public static final short CODE_2900 = 0x0b54;
        public static final short CODE_2901 = 0x0b55;
        public static final short CODE_2902 = 0x0b56;
        public static final short CODE_2903 = 0x0b57;
        public static final short CODE_2911 = 0x0b5f;
        public static final short CODE_2912 = 0x0b60;
        public static final short CODE_2913 = 0x0b61;
        public static final short CODE_2914 = 0x0b62;
        public static final short CODE_2915 = 0x0b63;
        public static final short CODE_2916 = 0x0b64;
        public static final short CODE_2917 = 0x0b65;
        public static final short CODE_2918 = 0x0b66;
        public static final short CODE_2919 = 0x0b67;
        public static final short CODE_2920 = 0x0b68;
        public static final short CODE_2921 = 0x0b69;
        public static final short CODE_2922 = 0x0b6a;
        public static final short CODE_2923 = 0x0b6b;
        public static final short CODE_2924 = 0x0b6c;
        public static final short CODE_2925 = 0x0b6d;
        public static final short CODE_2926 = 0x0b6e;
        public static final short CODE_2927 = 0x0b6f;
        public static final short CODE_2928 = 0x0b70;
        public static final short CODE_2929 = 0x0b71;
        public static final short CODE_2930 = 0x0b72;
        public static final short CODE_2931 = 0x0b73;
        public static final short CODE_2932 = 0x0b74;
        public static final short CODE_2933 = 0x0b75;
        public static final short CODE_2934 = 0x0b76;
        public static final short CODE_2935 = 0x0b77;
        public static final short CODE_2944 = 0x0b80;
        public static final short CODE_2945 = 0x0b81;
        public static final short CODE_2946 = 0x0b82;
        public static final short CODE_2947 = 0x0b83;
        public static final short CODE_2948 = 0x0b84;
        public static final short CODE_2949 = 0x0b85;
        public static final short CODE_2950 = 0x0b86;
        public static final short CODE_2951 = 0x0b87;
        public static final short CODE_2952 = 0x0b88;
        public static final short CODE_2953 = 0x0b89;
        public static final short CODE_2954 = 0x0b8a;
        public static final short CODE_2955 = 0x0b8b;
        public static final short CODE_2956 = 0x0b8c;
        public static final short CODE_2957 = 0x0b8d;
        public static final short CODE_2958 = 0x0b8e;
        public static final short CODE_2959 = 0x0b8f;
        public static final short CODE_2960 = 0x0b90;
        public static final short CODE_2961 = 0x0b91;
        public static final short CODE_2962 = 0x0b92;
        public static final short CODE_2963 = 0x0b93;
        public static final short CODE_2964 = 0x0b94;
        public static final short CODE_3073 = 0x0c01;
        public static final short CODE_3074 = 0x0c02;
        public static final short CODE_3075 = 0x0c03;
        public static final short CODE_3076 = 0x0c04;
        public static final short CODE_3077 = 0x0c05;
        public static final short CODE_3078 = 0x0c06;
        public static final short CODE_3080 = 0x0c08;
        public static final short CODE_3081 = 0x0c09;
        /**
         * 0x0f00 = 3840 is the largest value in this table that still fits a short.
         */
        public static final short CODE_3840 = 0x0f00;
        /**
         * Declared int, not short: 0xf000 = 61440 is above Short.MAX_VALUE (32767), so a short
         * literal would not compile without a cast, and a cast would store -4096. As an int it
         * compares directly with a WordFields.word of 0xF000.
         */
        public static final int CODE_61440 = 0xf000;
    }

    /**
     * Inner class of compile-time short constants, read without an instance like CommandCodes.
     * Values run from 0x00 to 0x1ff7 and are not grouped by high byte. Several share a value with
     * a CommandCodes entry, e.g. CODE_1024 is 0x400 in both, so the table a value came from must
     * be known before comparing.
     */
    public class ResponseCodes {
        /**
         * Literals are written with two hex digits up to 0xbe, but the type is short, so 0xa0 is
         * stored as 160, not as the negative byte value -96.
         */
        public static final short CODE_0 = 0x00;
        public static final short CODE_1 = 0x01;
        public static final short CODE_2 = 0x02;
        public static final short CODE_3 = 0x03;
        public static final short CODE_4 = 0x04;
        public static final short CODE_8 = 0x08;
        public static final short CODE_9 = 0x09;
        public static final short CODE_10 = 0x0a;
        public static final short CODE_11 = 0x0b;
        public static final short CODE_12 = 0x0c;
        public static final short CODE_13 = 0x0d;
        public static final short CODE_14 = 0x0e;
        public static final short CODE_15 = 0x0f;
        public static final short CODE_16 = 0x10;

        public static final short CODE_55 = 0x37;
        public static final short CODE_56 = 0x38;
        public static final short CODE_95 = 0x5f;
        public static final short CODE_96 = 0x60;

        /**
         * One unbroken run from 0x87 to 0xbe (135 to 190), so the test value >= CODE_135 && value
         * <= CODE_190 covers every constant in it.
         */
        public static final short CODE_135 = 0x87;
        public static final short CODE_136 = 0x88;
        public static final short CODE_137 = 0x89;
        public static final short CODE_138 = 0x8a;
        public static final short CODE_139 = 0x8b;
        public static final short CODE_140 = 0x8c;
        public static final short CODE_141 = 0x8d;
        public static final short CODE_142 = 0x8e;
        public static final short CODE_143 = 0x8f;
        public static final short CODE_144 = 0x90;
        public static final short CODE_145 = 0x91;
        public static final short CODE_146 = 0x92;
        public static final short CODE_147 = 0x93;
        public static final short CODE_148 = 0x94;
        public static final short CODE_149 = 0x95;
        public static final short CODE_150 = 0x96;
        public static final short CODE_151 = 0x97;
        public static final short CODE_152 = 0x98;
        public static final short CODE_153 = 0x99;
        public static final short CODE_154 = 0x9a;
        public static final short CODE_155 = 0x9b;
        public static final short CODE_156 = 0x9c;
        public static final short CODE_157 = 0x9d;
        public static final short CODE_158 = 0x9e;
        public static final short CODE_159 = 0x9f;
        public static final short CODE_160 = 0xa0;
        public static final short CODE_161 = 0xa1;
        public static final short CODE_162 = 0xa2;
        public static final short CODE_163 = 0xa3;
        public static final short CODE_164 = 0xa4;
        public static final short CODE_165 = 0xa5;
        public static final short CODE_166 = 0xa6;
        public static final short CODE_167 = 0xa7;
        public static final short CODE_168 = 0xa8;
        public static final short CODE_169 = 0xa9;
        public static final short CODE_170 = 0xaa;
        public static final short CODE_171 = 0xab;
        public static final short CODE_172 = 0xac;
        public static final short CODE_173 = 0xad;
        public static final short CODE_174 = 0xae;
        public static final short CODE_175 = 0xaf;
        public static final short CODE_176 = 0xb0;
        public static final short CODE_177 = 0xb1;
        public static final short CODE_178 = 0xb2;
        public static final short CODE_179 = 0xb3;
        public static final short CODE_180 = 0xb4;
        public static final short CODE_181 = 0xb5;
        public static final short CODE_182 = 0xb6;
        public static final short CODE_183 = 0xb7;
        public static final short CODE_184 = 0xb8;
        public static final short CODE_185 = 0xb9;
        public static final short CODE_186 = 0xba;
        public static final short CODE_187 = 0xbb;
        public static final short CODE_188 = 0xbc;
        public static final short CODE_189 = 0xbd;
        public static final short CODE_190 = 0xbe;
        /**
         * Values from here need more than eight bits; 0x152 = 338 takes nine, so they no longer
         * fit a one-byte field.
         */
        public static final short CODE_338 = 0x152;
        public static final short CODE_343 = 0x157;
        public static final short CODE_348 = 0x15c;
        public static final short CODE_728 = 0x2d8;
        /**
         * Another unbroken run, 0x3c3 to 0x3df (963 to 991), 29 constants in all.
         */
        public static final short CODE_963 = 0x3c3;
        public static final short CODE_964 = 0x3c4;
        public static final short CODE_965 = 0x3c5;
        public static final short CODE_966 = 0x3c6;
        public static final short CODE_967 = 0x3c7;
        public static final short CODE_968 = 0x3c8;
        public static final short CODE_969 = 0x3c9;
        public static final short CODE_970 = 0x3ca;
        public static final short CODE_971 = 0x3cb;
        public static final short CODE_972 = 0x3cc;
        public static final short CODE_973 = 0x3cd;
        public static final short CODE_974 = 0x3ce;
        public static final short CODE_975 = 0x3cf;
        public static final short CODE_976 = 0x3d0;
        public static final short CODE_977 = 0x3d1;
        public static final short CODE_978 = 0x3d2;
        public static final short CODE_979 = 0x3d3;
        public static final short CODE_980 = 0x3d4;
        public static final short CODE_981 = 0x3d5;
        public static final short CODE_982 = 0x3d6;
        public static final short CODE_983 = 0x3d7;
        public static final short CODE_984 = 0x3d8;
        public static final short CODE_985 = 0x3d9;
        public static final short CODE_986 = 0x3da;
        public static final short CODE_987 = 0x3db;
        public static final short CODE_988 = 0x3dc;
        public static final short CODE_989 = 0x3dd;
        public static final short CODE_990 = 0x3de;
        public static final short CODE_991 = 0x3df;
        public static final short CODE_1022 = 0x3fe;
        public static final short CODE_1023 = 0x3ff;
        public static final short CODE_1024 = 0x400;
        public static final short CODE_1056 = 0x420;
        public static final short CODE_1280 = 0x500;
        public static final short CODE_1536 = 0x600;
        public static final short CODE_1537 = 0x601;
        public static final short CODE_1538 = 0x602;
        public static final short CODE_1584 = 0x630;
        public static final short CODE_2352 = 0x930;
        public static final short CODE_2353 = 0x931;
        public static final short CODE_2354 = 0x932;
        public static final short CODE_2400 = 0x960;
        public static final short CODE_3168 = 0xc60;
        public static final short CODE_3169 = 0xc61;
        public static final short CODE_3680 = 0xe60;
        /**
         * The two largest response values. As shorts they stay positive (8182, 8183) and well
         * below MAX_WORD.
         */
        public static final short CODE_8182 = 0x1ff6;
        public static final short CODE_8183 = 0x1ff7;
    }

    /**
     * Not static, so creating one takes an enclosing instance, as in new ImpinjWords().new
     * WordFields(w). The package-private constructor limits that to this package. The fields are
     * public and mutable, and assigning one later does not update the others.
     */
    public class WordFields {
        /**
         * The input cut to 16 bits, 0 to 65535. The other three fields are pieces of these same
         * bits.
         */
        public int word;
        /**
         * Bits 8 to 15, the high byte, range 0 to 255.
         */
        public int byteValue;
        /**
         * Bits 6 and 7, range 0 to 3.
         */
        public int flags;
        /**
         * Bits 0 to 3, range 0 to 15. Bits 4 and 5 go into no field, so inputs 0x12C5 and 0x12F5
         * give equal fields apart from word.
         */
        public int nibble;

        // Splits a packed value into its bit fields.
        WordFields(int word) {
            // Keeps the low four bits and drops everything from bit 4 up.
            nibble = word & 0x000f;
            // Shift first, then mask: the shift by 6 moves bits 6 and 7 to the bottom, and the 0x3
            // mask drops bit 8 and above, which would otherwise carry the high byte into flags.
            flags = (word >> 6) & 0x0003;
            // The 0xff mask matters for negative input because >> copies the sign bit. For -256,
            // -256 >> 8 is -1, and only the mask turns it into 255; nibble and flags come out 0.
            byteValue = (word >> 8) & 0x00ff;
            // A negative argument has ones above the low 16 bits. The 0xffff mask removes them
            // and keeps word in the range 0 to 65535. For
            // example, an input of -1 gives word 0xFFFF, byteValue 0xFF, flags 3 and nibble 0xF.
            this.word = word & 0xffff;
        }
    }
}
