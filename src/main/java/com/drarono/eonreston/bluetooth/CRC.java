/*
 * Computes an 8-bit CRC over a byte array using a 256-entry lookup table that the static
 * initializer fills once, when the class is loaded. The single method CRC8 complements the
 * incoming value, passes each byte through the table, and complements the result again. Because of
 * that double complement, the returned value can be passed back in as the starting value for the
 * next chunk. The table is the only shared state: it is private and written only during class
 * initialization, and each call otherwise works on its own locals.
 */
package com.drarono.eonreston.bluetooth;

public class CRC {
    /**
     * Indexed by the low 8 bits of (input byte XOR running value), and each entry is the next
     * running value. Entries are stored as char so they read as 0..255 with no sign extension.
     * Index 0 is never assigned and keeps the default 0, so a zero byte against a zero running
     * value leaves it at zero.
     */
    private static final char[] CRC8_TAB = new char[256];
    static {
        // Entries are set in index order, sixteen per marked block, and each index from 1 to 255
        // is assigned exactly once. Changing any entry changes the result for every input whose
        // running value reaches that index.
        CRC8_TAB[1] = 0x07;
        CRC8_TAB[2] = 0x0e;
        CRC8_TAB[3] = 0x09;
        CRC8_TAB[4] = 0x1c;
        CRC8_TAB[5] = 0x1b;
        CRC8_TAB[6] = 0x12;
        CRC8_TAB[7] = 0x15;
        CRC8_TAB[8] = 0x38;
        CRC8_TAB[9] = 0x3f;
        CRC8_TAB[10] = 0x36;
        CRC8_TAB[11] = 0x31;
        CRC8_TAB[12] = 0x24;
        CRC8_TAB[13] = 0x23;
        CRC8_TAB[14] = 0x2a;
        CRC8_TAB[15] = 0x2d;

        /*-----16-31--*/
        CRC8_TAB[16] = 0x70;
        CRC8_TAB[17] = 0x77;
        CRC8_TAB[18] = 0x7e;
        CRC8_TAB[19] = 0x79;
        CRC8_TAB[20] = 0x6c;
        CRC8_TAB[21] = 0x6b;
        CRC8_TAB[22] = 0x62;
        CRC8_TAB[23] = 0x65;
        CRC8_TAB[24] = 0x48;
        CRC8_TAB[25] = 0x4f;
        CRC8_TAB[26] = 0x46;
        CRC8_TAB[27] = 0x41;
        CRC8_TAB[28] = 0x54;
        CRC8_TAB[29] = 0x53;
        CRC8_TAB[30] = 0x5a;
        CRC8_TAB[31] = 0x5d;
        /*--------32---47---*/
        CRC8_TAB[32] = (char) 0xe0;
        CRC8_TAB[33] = (char) 0xe7;
        CRC8_TAB[34] = (char) 0xee;
        CRC8_TAB[35] = (char) 0xe9;
        CRC8_TAB[36] = (char) 0xfc;
        CRC8_TAB[37] = (char) 0xfb;
        CRC8_TAB[38] = (char) 0xf2;
        CRC8_TAB[39] = (char) 0xf5;
        CRC8_TAB[40] = (char) 0xd8;
        CRC8_TAB[41] = (char) 0xdf;
        CRC8_TAB[42] = (char) 0xd6;
        CRC8_TAB[43] = (char) 0xd1;
        CRC8_TAB[44] = (char) 0xc4;
        CRC8_TAB[45] = (char) 0xc3;
        CRC8_TAB[46] = (char) 0xca;
        CRC8_TAB[47] = (char) 0xcd;

        /*---------48---63--------*/
        CRC8_TAB[48] = (char) 0x90;
        CRC8_TAB[49] = (char) 0x97;
        CRC8_TAB[50] = (char) 0x9e;
        CRC8_TAB[51] = (char) 0x99;
        CRC8_TAB[52] = (char) 0x8c;
        CRC8_TAB[53] = (char) 0x8b;
        CRC8_TAB[54] = (char) 0x82;
        CRC8_TAB[55] = (char) 0x85;
        CRC8_TAB[56] = (char) 0xa8;
        CRC8_TAB[57] = (char) 0xaf;
        CRC8_TAB[58] = (char) 0xa6;
        CRC8_TAB[59] = (char) 0xa1;
        CRC8_TAB[60] = (char) 0xb4;
        CRC8_TAB[61] = (char) 0xb3;
        CRC8_TAB[62] = (char) 0xba;
        CRC8_TAB[63] = (char) 0xbd;
        /*--------64    to    79-------*/
        CRC8_TAB[64] = (char) 0xc7;
        CRC8_TAB[65] = (char) 0xc0;
        CRC8_TAB[66] = (char) 0xc9;
        CRC8_TAB[67] = (char) 0xce;
        CRC8_TAB[68] = (char) 0xdb;
        CRC8_TAB[69] = (char) 0xdc;
        CRC8_TAB[70] = (char) 0xd5;
        CRC8_TAB[71] = (char) 0xd2;
        CRC8_TAB[72] = (char) 0xff;
        CRC8_TAB[73] = (char) 0xf8;
        CRC8_TAB[74] = (char) 0xf1;
        CRC8_TAB[75] = (char) 0xf6;
        CRC8_TAB[76] = (char) 0xe3;
        CRC8_TAB[77] = (char) 0xe4;
        CRC8_TAB[78] = (char) 0xed;
        CRC8_TAB[79] = (char) 0xea;

        /*------80    to    95-------*/
        CRC8_TAB[80] = (char) 0xb7;
        CRC8_TAB[81] = (char) 0xb0;
        CRC8_TAB[82] = (char) 0xb9;
        CRC8_TAB[83] = (char) 0xbe;
        CRC8_TAB[84] = (char) 0xab;
        CRC8_TAB[85] = (char) 0xac;
        CRC8_TAB[86] = (char) 0xa5;
        CRC8_TAB[87] = (char) 0xa2;
        CRC8_TAB[88] = (char) 0x8f;
        CRC8_TAB[89] = (char) 0x88;
        CRC8_TAB[90] = (char) 0x81;
        CRC8_TAB[91] = (char) 0x86;
        CRC8_TAB[92] = (char) 0x93;
        CRC8_TAB[93] = (char) 0x94;
        CRC8_TAB[94] = (char) 0x9d;
        CRC8_TAB[95] = (char) 0x9a;

        /*--------96    to    111-----*/
        CRC8_TAB[96] = (char) 0x27;
        CRC8_TAB[97] = (char) 0x20;
        CRC8_TAB[98] = (char) 0x29;
        CRC8_TAB[99] = (char) 0x2e;
        CRC8_TAB[100] = (char) 0x3b;
        CRC8_TAB[101] = (char) 0x3c;
        CRC8_TAB[102] = (char) 0x35;
        CRC8_TAB[103] = (char) 0x32;
        CRC8_TAB[104] = (char) 0x1f;
        CRC8_TAB[105] = (char) 0x18;
        CRC8_TAB[106] = (char) 0x11;
        CRC8_TAB[107] = (char) 0x16;
        CRC8_TAB[108] = (char) 0x03;
        CRC8_TAB[109] = (char) 0x04;
        CRC8_TAB[110] = (char) 0x0d;
        CRC8_TAB[111] = (char) 0x0a;

        /*-----112    to    127--------*/
        CRC8_TAB[112] = (char) 0x57;
        CRC8_TAB[113] = (char) 0x50;
        CRC8_TAB[114] = (char) 0x59;
        CRC8_TAB[115] = (char) 0x5e;
        CRC8_TAB[116] = (char) 0x4b;
        CRC8_TAB[117] = (char) 0x4c;
        CRC8_TAB[118] = (char) 0x45;
        CRC8_TAB[119] = (char) 0x42;
        CRC8_TAB[120] = (char) 0x6f;
        CRC8_TAB[121] = (char) 0x68;
        CRC8_TAB[122] = (char) 0x61;
        CRC8_TAB[123] = (char) 0x66;
        CRC8_TAB[124] = (char) 0x73;
        CRC8_TAB[125] = (char) 0x74;
        CRC8_TAB[126] = (char) 0x7d;
        CRC8_TAB[127] = (char) 0x7a;

        /*------128    to    143-------*/
        CRC8_TAB[128] = (char) 0x89;
        CRC8_TAB[129] = (char) 0x8e;
        CRC8_TAB[130] = (char) 0x87;
        CRC8_TAB[131] = (char) 0x80;
        CRC8_TAB[132] = (char) 0x95;
        CRC8_TAB[133] = (char) 0x92;
        CRC8_TAB[134] = (char) 0x9b;
        CRC8_TAB[135] = (char) 0x9c;
        CRC8_TAB[136] = (char) 0xb1;
        CRC8_TAB[137] = (char) 0xb6;
        CRC8_TAB[138] = (char) 0xbf;
        CRC8_TAB[139] = (char) 0xb8;
        CRC8_TAB[140] = (char) 0xad;
        CRC8_TAB[141] = (char) 0xaa;
        CRC8_TAB[142] = (char) 0xa3;
        CRC8_TAB[143] = (char) 0xa4;

        /*------144    to    159-------*/
        CRC8_TAB[144] = (char) 0xf9;
        CRC8_TAB[145] = (char) 0xfe;
        CRC8_TAB[146] = (char) 0xf7;
        CRC8_TAB[147] = (char) 0xf0;
        CRC8_TAB[148] = (char) 0xe5;
        CRC8_TAB[149] = (char) 0xe2;
        CRC8_TAB[150] = (char) 0xeb;
        CRC8_TAB[151] = (char) 0xec;
        CRC8_TAB[152] = (char) 0xc1;
        CRC8_TAB[153] = (char) 0xc6;
        CRC8_TAB[154] = (char) 0xcf;
        CRC8_TAB[155] = (char) 0xc8;
        CRC8_TAB[156] = (char) 0xdd;
        CRC8_TAB[157] = (char) 0xda;
        CRC8_TAB[158] = (char) 0xd3;
        CRC8_TAB[159] = (char) 0xd4;

        /*-----160    to    175-------*/
        CRC8_TAB[160] = (char) 0x69;
        CRC8_TAB[161] = (char) 0x6e;
        CRC8_TAB[162] = (char) 0x67;
        CRC8_TAB[163] = (char) 0x60;
        CRC8_TAB[164] = (char) 0x75;
        CRC8_TAB[165] = (char) 0x72;
        CRC8_TAB[166] = (char) 0x7b;
        CRC8_TAB[167] = (char) 0x7c;
        CRC8_TAB[168] = (char) 0x51;
        CRC8_TAB[169] = (char) 0x56;
        CRC8_TAB[170] = (char) 0x5f;
        CRC8_TAB[171] = (char) 0x58;
        CRC8_TAB[172] = (char) 0x4d;
        CRC8_TAB[173] = (char) 0x4a;
        CRC8_TAB[174] = (char) 0x43;
        CRC8_TAB[175] = (char) 0x44;

        /*------176    to    191-------*/
        CRC8_TAB[176] = (char) 0x19;
        CRC8_TAB[177] = (char) 0x1e;
        CRC8_TAB[178] = (char) 0x17;
        CRC8_TAB[179] = (char) 0x10;
        CRC8_TAB[180] = (char) 0x05;
        CRC8_TAB[181] = (char) 0x02;
        CRC8_TAB[182] = (char) 0x0b;
        CRC8_TAB[183] = (char) 0x0c;
        CRC8_TAB[184] = (char) 0x21;
        CRC8_TAB[185] = (char) 0x26;
        CRC8_TAB[186] = (char) 0x2f;
        CRC8_TAB[187] = (char) 0x28;
        CRC8_TAB[188] = (char) 0x3d;
        CRC8_TAB[189] = (char) 0x3a;
        CRC8_TAB[190] = (char) 0x33;
        CRC8_TAB[191] = (char) 0x34;

        /*------192    to    207----*/
        CRC8_TAB[192] = (char) 0x4e;
        CRC8_TAB[193] = (char) 0x49;
        CRC8_TAB[194] = (char) 0x40;
        CRC8_TAB[195] = (char) 0x47;
        CRC8_TAB[196] = (char) 0x52;
        CRC8_TAB[197] = (char) 0x55;
        CRC8_TAB[198] = (char) 0x5c;
        CRC8_TAB[199] = (char) 0x5b;
        CRC8_TAB[200] = (char) 0x76;
        CRC8_TAB[201] = (char) 0x71;
        CRC8_TAB[202] = (char) 0x78;
        CRC8_TAB[203] = (char) 0x7f;
        CRC8_TAB[204] = (char) 0x6a;
        CRC8_TAB[205] = (char) 0x6d;
        CRC8_TAB[206] = (char) 0x64;
        CRC8_TAB[207] = (char) 0x63;

        /*----208    to    223------*/
        CRC8_TAB[208] = (char) 0x3e;
        CRC8_TAB[209] = (char) 0x39;
        CRC8_TAB[210] = (char) 0x30;
        CRC8_TAB[211] = (char) 0x37;
        CRC8_TAB[212] = (char) 0x22;
        CRC8_TAB[213] = (char) 0x25;
        CRC8_TAB[214] = (char) 0x2c;
        CRC8_TAB[215] = (char) 0x2b;
        CRC8_TAB[216] = (char) 0x06;
        CRC8_TAB[217] = (char) 0x01;
        CRC8_TAB[218] = (char) 0x08;
        CRC8_TAB[219] = (char) 0x0f;
        CRC8_TAB[220] = (char) 0x1a;
        CRC8_TAB[221] = (char) 0x1d;
        CRC8_TAB[222] = (char) 0x14;
        CRC8_TAB[223] = (char) 0x13;

        /*-----224    to        239----*/
        CRC8_TAB[224] = (char) 0xae;
        CRC8_TAB[225] = (char) 0xa9;
        CRC8_TAB[226] = (char) 0xa0;
        CRC8_TAB[227] = (char) 0xa7;
        CRC8_TAB[228] = (char) 0xb2;
        CRC8_TAB[229] = (char) 0xb5;
        CRC8_TAB[230] = (char) 0xbc;
        CRC8_TAB[231] = (char) 0xbb;
        CRC8_TAB[232] = (char) 0x96;
        CRC8_TAB[233] = (char) 0x91;
        CRC8_TAB[234] = (char) 0x98;
        CRC8_TAB[235] = (char) 0x9f;
        CRC8_TAB[236] = (char) 0x8a;
        CRC8_TAB[237] = (char) 0x8d;
        CRC8_TAB[238] = (char) 0x84;
        CRC8_TAB[239] = (char) 0x83;


        /*----240    to        255-----*/
        CRC8_TAB[240] = (char) 0xde;
        CRC8_TAB[241] = (char) 0xd9;
        CRC8_TAB[242] = (char) 0xd0;
        CRC8_TAB[243] = (char) 0xd7;
        CRC8_TAB[244] = (char) 0xc2;
        CRC8_TAB[245] = (char) 0xc5;
        CRC8_TAB[246] = (char) 0xcc;
        CRC8_TAB[247] = (char) 0xcb;
        CRC8_TAB[248] = (char) 0xe6;
        CRC8_TAB[249] = (char) 0xe1;
        CRC8_TAB[250] = (char) 0xe8;
        CRC8_TAB[251] = (char) 0xef;
        CRC8_TAB[252] = (char) 0xfa;
        CRC8_TAB[253] = (char) 0xfd;
        CRC8_TAB[254] = (char) 0xf4;

        CRC8_TAB[255] = (char) 0xf3;

    }

    /**
     * Returns the CRC of pbuf[0..len-1], continued from crc, so CRC8(CRC8(c, a, n), b, m) equals
     * one call over a followed by b. With len of zero or less the loop does not run and crc comes
     * back unchanged. A len above pbuf.length throws ArrayIndexOutOfBoundsException, and a null
     * pbuf with positive len throws NullPointerException.
     */
    public static final byte CRC8(byte crc, byte[] pbuf, int len) {
        int temp;
        // crc is sign-extended to int before the complement, so the & 0xff keeps only the low 8
        // bits. A starting crc of 0 gives a seed of 0xff (byte -1), and a crc of (byte) 0xff gives
        // a seed of 0x00.
        byte _CRC_SEED = (byte) (~crc & 0xff);

        for (int i = 0; i < len; i++) {
            // Both operands are sign-extended bytes, so their XOR can be negative, and the mask is
            // what keeps the table index within 0..255. For example, byte 0x80 with seed 0x00
            // gives -128 before the mask and 128 after it.
            temp = (pbuf[i] ^ (_CRC_SEED)) & 0xff;
            // The table entry alone becomes the new running value, since all 8 bits of the old
            // value were already consumed in forming the index.
            _CRC_SEED = (byte) (CRC8_TAB[temp] & 0xff);
        }
        // Undoes the seed's complement. Worked example: crc (byte) 0xff and pbuf {0x01} give seed
        // 0x00 and index 1, so the running value is CRC8_TAB[1] = 0x07. The method then returns
        // ~0x07 & 0xff = 0xf8, which as a byte is -8.
        return (byte) (~_CRC_SEED & 0xff);
    }
}
