package ch.abacus.java.io;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.HexUtil;
import ch.abacus.java.IntMap;
import ch.abacus.java.IntRange;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A helper class to determine the possible file extensions of a file from its leading bytes (magic codes).
 * In some cases, one signature code is used by several file extensions.
 * In some cases, the headers used may not be defined to a specific file extension, so instead we have just the extensions "bin" or "dat".
 */
@Reviewed("dp")
public class MagicFileExt {

    /**
     * Pattern table keyed by pattern length in bytes. Each value maps a normalized hex pattern
     * (uppercase, no spaces, '*' for each wildcard nibble) to its lowercase extensions. It is
     * initialized above the static block because add already uses it there.
     */
    public final static IntMap<TreeMap<String, Set<String>>> mMagicIndexList = new IntMap<>();
    /**
     * This must stay declared above the static block. Static initializers run in textual order, so
     * an "= 0" placed after the block would reset the length computed by add. It is the longest
     * pattern in bytes and sets how many leading bytes are read.
     */
    private static int mMaxKeyLen = 0;

    static {
        add("00 00 02 00 06 04 06 00 08 00 00 00 00 00", "wk1");
        add("00 00 1A 00 00 10 04 00 00 00 00 00", "wk3");
        add("00 00 1A 00 02 10 04 00 00 00 00 00", "wk4 wk5");
        add("00 00 1A 00 05 10 04", "123");
        add("00 00 49 49 58 50 52", "qxd"); // Quark Xpress File
        add("50 57 53 33", "psafe3"); // Passwordsafe v3 safe file

        add("D4 C3 B2 A1", "pcap");
        add("A1 B2 C3 D4", "pcap");
        add("4D 3C B2 A1", "pcap");
        add("A1 B2 3C 4D", "pcap");
        add("0A 0D 0D 0A", "pcapng");

        add("ED AB EE DB", "rpm");
        add("53 51 4C 69 74 65 20 66 6F 72 6D 61 74 20 33 00", "sqlitedb sqlite db");
        add("53 50 30 31", "bin");
        add("49 57 41 44", "wad"); // Doom data file

        // This single zero byte matches any data starting with 00. Because find tries longer
        // patterns first, it only applies when no longer pattern matches.
        add("00", "PIC PIF SEA YTR");

        add("?? ?? ?? ?? ?? ?? ?? ?? ?? ?? ?? 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00", "PDB");

        add("BE BA FE CA", "DBA");
        add("00 01 42 44", "DBA");
        add("00 01 44 54", "TDA");
        add("54 44 46 24", "TDF$");
        add("54 44 45 46", "TDEF");

        add("00 00 01 00", "ico");
        add("69 63 6e 73", "icns");
        add("?? ?? ?? ?? 66 74 79 70 33 67", "3gp 3g2");
        add("?? ?? ?? ?? 66 74 79 70 68 65 69 6", "heic");

        add("1F 9D", "z tar.z");
        add("1F A0", "z tar.z");

        add("?? ?? 2D 68 6C 30 2D", "lzh");
        add("?? ?? 2D 68 6C 35 2D", "lzh");

        add("42 41 43 4B 4D 49 4B 45 44 49 53 4B", "bac");
        add("49 4E 44 58", "idx"); // index used by several file types

        add("62 70 6C 69 73 74", "plist"); // binary property list

        add("42 5A 68", "bz2");
        add("47 49 46 38 37 61", "gif");

        // Data with the ten-byte cr2 prefix also matches this four-byte pattern. find returns cr2
        // for it because longer patterns are tried first.
        add("49 49 2A 00", "tif tiff");
        add("4D 4D 00 2A", "tif tiff");
        add("49 49 2A 00 10 00 00 00 43 52", "cr2"); // canon

        add("80 2A 5F D7", "cin");
        add("4E 55 52 55 49 4D 47", "nui nup");
        add("53 44 50 58", "dpx");
        add("58 50 44 53", "dpx");
        add("76 2F 31 01", "exr");
        add("42 50 47 FB", "bpg");

        // Data starting FF D8 FF E0 gets "jpg jpeg" only when the twelve-byte pattern also
        // matches. Otherwise it falls through to the four-byte pattern that yields only "jpg".
        add("FF D8 FF DB", "jpg jpeg");
        add("FF D8 FF E0 00 10 4A 46 49 46 00 01", "jpg jpeg");
        add("FF D8 FF EE", "jpg jpeg");
        add("FF D8 FF E1 87 90 45 78 69 66 00 00", "jpg jpeg");
        add("FF D8 FF E0", "jpg");

        add("00 00 00 0C 6A 50 20 20 0D 0A 87 0A", "jp2 j2k jpf jpm jpg2 j2c jpc jpx mj2");
        add("FF 4F FF 51", "jp2 j2k jpf jpm jpg2 j2c jpc jpx mj2");
        add("71 6f 69 66", "qoi");

        add("46 4F 52 4D ?? ?? ?? ?? 49 4C 42 4D", "ilbm lbm ibm iff"); // Interleaved Bitmap Image File
        add("46 4F 52 4D ?? ?? ?? ?? 38 53 56 58", "8svx 8sv svx snd iff"); // 8-Bit Sampled Voice
        add("46 4F 52 4D ?? ?? ?? ?? 41 43 42 4D", "acbm iff");
        add("46 4F 52 4D ?? ?? ?? ?? 41 4E 42 4D", "anbm iff");
        add("46 4F 52 4D ?? ?? ?? ?? 41 4E 49 4D", "anim iff"); // Amiga Animation
        add("46 4F 52 4D ?? ?? ?? ?? 46 41 58 58", "faxx fax iff");
        add("46 4F 52 4D ?? ?? ?? ?? 46 54 58 54", "ftxt iff");
        add("46 4F 52 4D ?? ?? ?? ?? 53 4D 55 53", "smus smu mus iff"); // Standard Musical Score
        add("46 4F 52 4D ?? ?? ?? ?? 43 4D 55 53", "cmus mus iff");
        add("46 4F 52 4D ?? ?? ?? ?? 59 55 56 4E", "yuvn yuv iff");
        add("46 4F 52 4D ?? ?? ?? ?? 46 41 4E 54", "iff");
        add("46 4F 52 4D ?? ?? ?? ?? 41 49 46 46", "aiff aif aifc snd iff"); // AIFF sound

        add("4C 5A 49 50", "lz");

        add("30 37 30 37 30 37", "cpio");
        add("4D 5A", "exe dll mui sys scr cpl ocx ax iec ime rs tsp fon efi");
        add("5A 4D", "exe");

        add("50 4B 03 04", "zip aar apk docx epub ipa jar kmz maff msix odp ods odt pk3 pk4 pptx usdz vsdx xlsx xpi asr");

        add("52 61 72 21 1A 07 00", "rar");
        add("52 61 72 21 1A 07 01 00", "rar");

        add("89 50 4E 47 0D 0A 1A 0A", "png");

        add("C9", "com");

        add("CA FE BA BE", "class");

        add("EF BB BF", "txt others"); // UTF-8 with BOM
        add("FF FE", "txt others");
        add("FE FF", "txt others");
        // This is tried before the two-byte "FF FE" pattern because it is longer. Both give the
        // same extensions.
        add("FF FE 00 00", "txt others"); // UTF-32 LE
        add("00 00 FE FF", "txt others"); // UTF-32 BE
        add("0E FE FF", "txt others"); // SCSU

        // A longer eps pattern that matches wins over this four-byte one.
        add("25 21 50 53", "ps");
        add("25 21 50 53 2D 41 64 6F 62 65 2D 33 2E 30 20 45 50 53 46 2D 33 2E 30", "eps epsf");
        add("25 21 50 53 2D 41 64 6F 62 65 2D 33 2E 31 20 45 50 53 46 2D 33 2E 30", "eps epsf");

        add("49 54 53 46 03 00 00 00 60 00 00 00", "chm");

        add("3F 5F", "hlp");

        add("25 50 44 46 2D", "pdf");

        add("30 26 B2 75 8E 66 CF 11 A6 D9 00 AA 00 62 CE 6C", "asf wma wmv");
        add("4F 67 67 53", "ogg oga ogv");
        add("38 42 50 53", "psd");

        add("52 49 46 46 ?? ?? ?? ?? 57 41 56 45", "wav");
        add("52 49 46 46 ?? ?? ?? ?? 41 56 49 20", "avi");

        add("FF FB", "mp3");
        add("49 44 33", "mp3");

        add("42 4D", "bmp dib");

        add("6D 61 69 6E 2E 62 73", "mgw");

        add("4E 45 53", "nes");

        add("47 53 52 2D 31 35 34 31", "g64");

        add("43 36 34 20 74 61 70 65 20 69 6D 61 67 65 20 66 69 6C 65", "t64");

        add("43 36 34 20 43 41 52 54 52 49 44 47 45 20 20 20", "crt");

        add("53 49 4D 50 4C 45 20 20 3D 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 54", "fits");

        add("66 4C 61 43", "flac");

        add("4D 54 68 64", "mid midi"); // MIDI

        add("D0 CF 11 E0 A1 B1 1A E1", "doc xls ppt msi msg");

        add("64 65 78 0A 30 33 35 00", "dex"); // Dalvik EXecutable

        add("4B 44 4D", "vmdk");
        add("23 20 44 69 73 6B 20 44 65 73 63 72 69 70 74 6F", "vmdk");

        add("43 72 32 34", "crx"); // Chrome

        add("41 47 44 33", "fh8"); // FreeHand 8 Drawing

        add("05 07 00 00 42 4F 42 4F 05 07 00 00 00 00 00 00 00 00 00 00 00 01", "cwk"); // Claris Works

        add("06 07 E1 00 42 4F 42 4F 06 07 E1 00 00 00 00 00 00 00 00 00 00 01", "cwk");

        // misc ...
        add("45 52 02 00 00 00", "toast"); // Toast CD/DVD Image
        add("8B 45 52 02 00 00 00", "toast"); // Toast CD/DVD Image Segment 1-N
        add("78 61 72 21", "xar"); // Apple Installation Package
        add("50 4D 4F 43 43 4D 4F 43", "dat");
        add("4E 45 53 1A", "nes");
        add("4F 41 52 ??", "oar");
        add("74 6F 78 33", "tox"); // Tox Profile
        add("4D 4C 56 49", "MLV");

        add("37 7A BC AF 27 1C", "7z");
        add("1F 8B", "gz tar.gz");
        add("FD 37 7A 58 5A 00", "xz tar.xz");
        add("04 22 4D 18", "lz4");

        add("4D 53 43 46", "cab");
        add("46 4C 49 46", "flif");

        add("1A 45 DF A3", "mkv mka mks mk3d webm"); // EBML
        add("4D 49 4C 20", "stg");
        add("41 54 26 54 46 4F 52 4D ?? ?? ?? ?? 44 4A 56", "djvu djv");
        add("30 82", "der");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 43 45 52 54 49 46 49 43 41 54 45 2D 2D 2D 2D 2D", "crt pem");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 43 45 52 54 49 46 49 43 41 54 45 20 52 45 51 55 45 53 54 2D 2D 2D 2D 2D", "csr pem");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 50 52 49 56 41 54 45 20 4B 45 59 2D 2D 2D 2D 2D", "key pem");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 44 53 41 20 50 52 49 56 41 54 45 20 4B 45 59 2D 2D 2D 2D 2D", "key pem");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 52 53 41 20 50 52 49 56 41 54 45 20 4B 45 59 2D 2D 2D 2D 2D", "key pem");
        add("50 75 54 54 59 2D 55 73 65 72 2D 4B 65 79 2D 46 69 6C 65 2D 32 3A", "ppk");
        add("50 75 54 54 59 2D 55 73 65 72 2D 4B 65 79 2D 46 69 6C 65 2D 33 3A", "ppk");
        add("2D 2D 2D 2D 2D 42 45 47 49 4E 20 53 53 48 32 20 4B 45 59 2D 2D 2D 2D 2D", "pub");
        add("77 4F 46 46", "woff");
        add("77 4F 46 32", "woff2");

        add("3C 3F 78 6D 6C 20", "xml");
        add("3C 00 3F 00 78 00 6D 00 6C 00 20", "xml");
        add("00 3C 00 3F 00 78 00 6D 00 6C 00 20", "xml");
        add("3C 00 00 00 3F 00 00 00 78 00 00 00 6D 00 00 00 6C 00 00 00 20 00 00 00", "xml");
        add("00 00 00 3C 00 00 00 3F 00 00 00 78 00 00 00 6D 00 00 00 6C 00 00 00 20", "xml");
        add("4C 6F A7 94 93 40", "xml");

        add("00 61 73 6D", "wasm");

        add("CF 84 01", "lep");
        add("43 57 53", "swf");
        add("46 57 53", "swf");

        add("21 3C 61 72 63 68 3E 0A", "deb");

        add("52 49 46 46 ?? ?? ?? ?? 57 45 42 50", "webp");

        add("7B 5C 72 74 66 31", "rtf");

        add("00 00 01 BA", "m2p vob mpg mpeg");
        add("00 00 01 B3", "mpg mpeg");

        add("?? ?? ?? ?? 66 74 79 70 69 73 6F 6D", "mp4");
        add("?? ?? ?? ?? 66 74 79 70 4D 53 4E 56", "mp4");

        add("78 01", "zlib");

        add("62 76 78 32", "lzfse"); // Apple

        add("4F 52 43", "orc");
        add("4F 62 6A 01", "avro"); // Apache Avro
        add("53 45 51 36", "rc");

        add("3C 72 6F 62 6C 6F 78 21", "rbxl");

        add("65 87 78 56", "p25 obt");
        add("55 55 AA AA", "pcv");
        add("78 56 34", "pbt pdt pea peb pet pgt pict pjt pkt pmt");

        add("45 4D 58 32", "ez2");
        add("45 4D 55 33", "ez3 iso");

        add("1B 4C 75 61", "luac");

        add("62 6F 6F 6B 00 00 00 00 6D 61 72 6B 00 00 00 00", "alias");
        add("5B 5A 6F 6E 65 54 72 61 6E 73 66 65 72 5D", "Identifier");
        add("52 65 63 65 69 76 65 64 3A", "eml");
        add("20 02 01 62 A0 1E AB 07 02 00 00 00", "tde");

        add("37 48 03 02 00 00 00 00 58 35 30 39 4B 45 59", "kdb");

        add("85 ?? ?? 03", "pgp");
        add("28 B5 2F FD", "zst");
        add("52 53 56 4B 44 41 54 41", "rs"); //  R-Studio

        add("3A 29 0A", "sml");

        add("31 0A 30 30", "srt"); // SRT file, subtitle

        add("34 12 AA 55", "vpk");

        add("?? ?? ?? ?? ?? ?? ?? 2A 2A 41 43 45 2A 2A", "ace");
        add("60 EA", "arj");
        add("49 53 63 28", "cab");
        add("5A 4F 4F", "zoo");

        // Netpbm
        add("50 31 0A", "pbm");
        add("50 34 0A", "pbm");
        add("50 32 0A", "pgm");
        add("50 35 0A", "pgm");
        add("50 33 0A", "ppm");
        add("50 36 0A", "ppm");

        add("D7 CD C6 9A", "wmf");

        add("67 69 6D 70 20 78 63 66", "xcf");

        add("2F 2A 20 58 50 4D 20 2A 2F", "xpm");

        add("41 46 46", "aff");
        add("45 56 46 32", "Ex01");
        add("45 56 46", "e01");

        add("51 46 49", "qcow");

        add("52 49 46 46 ?? ?? ?? ?? 41 43 4F 4E", "ani");
        add("52 49 46 46 ?? ?? ?? ?? 43 44 44 41", "cda");
        add("52 49 46 46 ?? ?? ?? ?? 51 4C 43 4D", "qcp");
        add("52 49 46 58 ?? ?? ?? ?? 46 47 44 4D", "dcr");
        add("58 46 49 52 ?? ?? ?? ?? 4D 44 47 46", "dcr");
        add("52 49 46 58 ?? ?? ?? ?? 4D 56 39 33", "dir dxr drx");
        add("58 46 49 52 ?? ?? ?? ?? 33 39 56 4D", "dir dxr drx");

        add("46 4C 56", "flv");
        add("3C 3C 3C 20 4F 72 61 63 6C 65 20 56 4D 20 56 69 72 74 75 61 6C 42 6F 78 20 44 69 73 6B 20 49 6D 61 67 65 20 3E 3E 3E", "vdi");
        add("63 6F 6E 6E 65 63 74 69 78", "vhd");
        add("76 68 64 78 66 69 6C 65", "vhdx");
        add("49 73 5A 21", "isz");
        add("44 41 41", "daa");

        add("4C 66 4C 65", "evt");
        add("45 6C 66 46 69 6C 65", "evtx");

        add("?? ?? ?? ?? ?? ?? ?? ?? 73 64 62 66", "sdb");

        add("50 4D 43 43", "grp");
        add("4B 43 4D 53", "icm");

        add("72 65 67 66", "dat hiv");
        add("21 42 44 4E", "pst");

        add("44 52 41 43 4F", "drc");

        add("47 52 49 42", "grib grib2");

        add("42 4C 45 4E 44 45 52", "blend");

        // jxl
        add("00 00 00 0C 4A 58 4C 20 0D 0A 87 0A", "jxl");
        // Raw codestream: 0xFF, 0x0A
        add("FF 0A", "jxl");

        add("00 01 00 00 00", "ttf tte dfont");

        add("4F 54 54 4F", "otf");

        add("4D 53 57 49 4D 00 00 00 D0 00 00 00 00", "wim swm esd"); // windows imaging

        add("21 2D 31 53 4C 4F 42 1F", "slob");

        add("43 72 65 61 74 69 76 65 20 56 6F 69 63 65 20 46 69 6C 65 1A 1A 00", "voc"); // Creative Voice File

        add("2E 73 6E 64", "au snd"); // Sun Audio File

        add("48 5a 4c 52 00 00 00 18", "hazelrules"); //  Hazel Rules

        add("46 4C 68 64", "flp");

        add("31 30 4C 46", "flm");

        add("00 01 00 00 4D 53 49 53 41 4D 20 44 61 74 61 62 61 73 65", "mny");
        add("00 01 00 00 53 74 61 6E 64 61 72 64 20 41 43 45 20 44 42", "accdb");
        add("00 01 00 00 53 74 61 6E 64 61 72 64 20 4A 65 74 20 44 42", "mdb");

        add("01 FF 02 04 03 02", "drw");

        add("02 64 73 73", "dss"); // Digital Speech Standard Version 2.xx
        add("03 64 73 73", "dss"); // Digital Speech Standard Version 3.xx

        add("03 00 00 00 41 50 50 52", "adx");

        add("06 06 ED F5 D8 1D 46 E5 BD 31 EF E7 FE 74 B7 1D", "indd");

        add("07 53 4B 46", "skf");
        add("07 64 74 32 64 64 74 64", "dtd");

        add("0A 16 6F 72 67 2E 62 69 74 63 6F 69 6E 2E 70 72", "wallet");

        add("0D 44 4F 43", "doc");

        add("0E 4E 65 72 6F 49 53 4F", "nri");
        add("0E 57 4B 53", "wks");

        add("0F 53 49 42 45 4C 49 55 53", "sib");

        add("23 20 4D 69 63 72 6F 73 6F 66 74 20 44 65 76 65 6C 6F 70 65 72 20 53 74 75 64 69 6F", "dsp");

        add("23 21 41 4D 52", "amr"); // AMR (Adaptive Multi-Rate) Codec Narrowband Audio File
        add("23 21 53 49 4C 4B 0A", "sil"); // Silk Audio File

        add("23 3F 52 41 44 49 41 4E 43 45 0A", "hdr"); // Radiance High Dynamic Range image file : Radiance RGBE image file
        add("23 40 7E 5E", "vbe"); // Encoded Visual Basic Script File
        add("0D F0 1D C0", "cdb");

        add("23 45 58 54 4D 33 55", "m3u m3u8");
        add("6D 64 66 00", "m");
        add("4B 50 4B 41", "pak");
        add("41 52 43", "arc");
        add("D0 4F 50 53", "pl");

        add("4D 53 48 7C", "hl7");

        add("70 77 72 64 61 74 61", "pwrdata");
        add("1a 08", "arc"); // Raw ARC Compressed Data

        // PGP public key block
        add("2d 2d 2d 2d 2d 42 45 47 49 4e 20 50 47 50 20 50 55 42 4c 49 43 20 4b 45 59 20 42 4c 4f 43 4b 2d 2d 2d 2d 2d", "asc");

        add("3a 42 61 73 65 20", "cnt");

        add("52 49 46 46 ?? ?? ?? ?? 56 44 52 4d", "vdr");
        add("52 59 46 46 ?? ?? ?? ?? 54 52 49 44", "trd");
        add("52 49 46 46 ?? ?? ?? ?? 73 68 77 34", "shw");
        add("52 49 46 46 ?? ?? ?? ?? 73 68 77 35", "shw");
        add("52 49 46 46 ?? ?? ?? ?? 73 68 72 35", "shr");
        add("52 49 46 46 ?? ?? ?? ?? 73 68 62 35", "shb");
        add("58 46 49 52 ?? ?? ?? ?? 4d 44 47 46", "dcr");
        add("52 49 46 46 ?? ?? ?? ?? 52 4d 4d 50", "mmm");
        add("?? ?? ?? ?? 66 74 79 70 6D 70 34 32", "mp4");
    }

    /**
     * A buffered input stream that reads the first bytes of the underlying stream on creation
     * to predict the possible file extensions of the underlying stream.
     */
    public static class ExtensionPreviewInputStream extends BufferedInputStream {

        private final Set<String> mExtensions;

        /**
         * The buffer is sized to the longest pattern, so one fill covers every registered pattern
         * length.
         */
        public ExtensionPreviewInputStream(InputStream in) throws IOException {
            super(in, getMaxKeyLen());
            int read = super.fill();
            // Extensions are computed once here, from the bytes read only (a short stream leaves
            // spare zero bytes in mBuffer); later reads do not change them.
            mExtensions = read > 0 ? MagicFileExt.extensions(Arrays.copyOf(mBuffer, read)) : Collections.emptySet();
        }

        @Nonnull
        public Set<String> extensions() {
            // This is the set stored in the pattern table, not a copy, so callers must not modify
            // it.
            return mExtensions;
        }
    }

    public static final char PATTERN_CHAR = '*';

    /**
     * Compares a hex string of data against a hex pattern, one char (nibble) at a time.
     */
    public static boolean patternEqual(String text, String pattern) {
        // positions holding a pattern char in either string are ignored
        int len = Math.min(text.length(), pattern.length());
        StringBuilder txt = new StringBuilder();
        StringBuilder pat = new StringBuilder();
        char c1, c2;
        for (int i = 0; i < len; i++) {
            c1 = text.charAt(i);
            c2 = pattern.charAt(i);
            if (c1 != PATTERN_CHAR && c2 != PATTERN_CHAR) {
                txt.append(c1);
                pat.append(c2);
            }
        }
        // Only the first min(length) chars are compared, so a text shorter than the pattern
        // matches whenever it fits the pattern's start. find avoids this by trying only patterns
        // no longer than the data. Example: text "4F415201FF" against "4F4152**" compares "4F4152"
        // with "4F4152" and returns true.
        return (txt.compareTo(pat) == 0);
    }

    @Nonnull
    public static String filterHexPattern(@Nonnull @NonEmpty String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Spaces and any other non-hex chars are dropped. Example: "4F 41 52 **" becomes
            // "4F4152**".
            if (c == PATTERN_CHAR || HexUtil.hexCharToByteNoException(c) != -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void add(@Nonnull @NonEmpty String magicCode, @Nonnull @NonEmpty String extensions) {
        // Uppercase is required because matching compares chars against the uppercase hex of the
        // data, so lowercase patterns such as "69 63 6e 73" would otherwise never match. Each '?'
        // becomes one wildcard nibble, so "??" covers one byte.
        magicCode = filterHexPattern(magicCode.replace('?', PATTERN_CHAR).toUpperCase()); // filter spaces here
        // Pattern length in bytes, two chars per byte. Example: "?? ?? 2D 68 6C 30 2D" becomes
        // "****2D686C302D", 14 chars, so 7 bytes.
        final int len = magicCode.length() / 2;
        if (len > mMaxKeyLen) {
            mMaxKeyLen = len;
        }
        // Grouping by length lets find skip every pattern longer than the data.
        TreeMap<String, Set<String>> ptm = mMagicIndexList.get(len);
        if (ptm == null) {
            ptm = new TreeMap<>();
            mMagicIndexList.put(len, ptm);
        }
        // Extensions are lowercased and split on single spaces. A later add with the same
        // normalized pattern replaces the earlier extension set.
        ptm.put(magicCode, StringUtil.split(extensions.toLowerCase(), ' ', new HashSet<>()));
    }

    @Nullable
    private static Set<String> find(@Nonnull byte[] buffer) { // longest patterns first
        String key = HexUtil.bytesToHexStringUpperCase(buffer);
        // Within one length, patterns are tried in TreeMap key order and the first match wins. '*'
        // sorts before all hex digits and letters, so patterns with a leading wildcard are tried
        // first.
        for (TreeMap<String, Set<String>> ptm : CollectionUtil.reverseOrder(mMagicIndexList.subMap(IntRange.of(0, buffer.length)).valuesAsList())) {
            if (ptm != null) {
                for (Map.Entry<String, Set<String>> te : ptm.entrySet()) {
                    if (patternEqual(key, te.getKey())) {
                        return te.getValue();
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private static Set<String> find(@Nonnull InputStream in) throws IOException {
        byte[] buffer = new byte[getMaxKeyLen()];
        // Only one read call is made. A short read shrinks the buffer, and patterns longer than
        // the bytes read are then not tried.
        int read = in.read(buffer);
        // An empty stream gives null, which callers turn into an empty set.
        if (read < 1) {
            return null;
        }
        if (read < buffer.length) {
            buffer = Arrays.copyOfRange(buffer, 0, read);
        }
        return find(buffer);
    }

    private static int getMaxKeyLen() {
        return mMaxKeyLen;
    }

    @Nonnull
    public static Set<String> extensions(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return Collections.emptySet();
        }
        Set<String> result = find(in);
        return result != null ? result : Collections.emptySet();
    }

    @Nonnull
    public static Set<String> extensions(@Nullable File file) throws IOException {
        if (file == null) {
            return Collections.emptySet();
        }
        // The stream is closed by try-with-resources even when find throws.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Set<String> result = find(in);
            return result != null ? result : Collections.emptySet();
        }
    }

    /**
     * Returns a set of possible extensions for the given data array.
     *
     * @param buffer the byte array to check
     * @return the possible extensions (maybe empty, if no one is found)
     */
    @Nonnull
    public static Set<String> extensions(@Nullable byte[] buffer) {
        if (buffer == null) {
            return Collections.emptySet();
        }
        Set<String> result = find(buffer);
        return result != null ? result : Collections.emptySet();
    }

    /**
     * Checks a file and its extension. Either the extension is valid or either the file extension is unknown by the MagicFileExt class
     * Returns false if some (at least 1) valid extensions are found for the file, but the file extension itself is not contained into the list.
     * Returns true if some (at least 1) valid extensions are found for the file, and the file extension itself is also contained into the list, or if no valid extension
     * is found at all.
     *
     * @param file the file to check
     * @return true if the extension is valid, false otherwise
     */
    public static boolean isExtensionValid(@Nonnull File file) throws IOException {
        String ext = FileUtil.getExtensionFromFile(file);
        if (StringUtil.isEmpty(ext)) {
            return true; // we can't say such file is invalid, as much as the extension is actually not present
        }
        Set<String> possibleExtensions = extensions(file);
        if (possibleExtensions.isEmpty()) {
            return true; // same as above
        }
        // The extension is lowercased because all stored extensions are lowercase.
        return possibleExtensions.contains(ext.toLowerCase());
    }

    /**
     * Returns a buffered stream over {@code in} if the underlying stream is valid for the {@code expectedExtension} or if we cannot know by just reading few
     * bytes, else the method closes {@code in} and returns an empty stream (designed to be used in try-with-statement blocks).
     *
     * @param in                a valid input stream
     * @param expectedExtension an expected file extension
     * @return either a buffered stream over the input stream parameter or an empty stream
     */
    @Nonnull
    public static InputStream getValidInputStream(@Nonnull InputStream in, @Nonnull String expectedExtension) throws IOException {
        if (StringUtil.isEmpty(expectedExtension)) {
            // With no expected extension, the original stream is returned unwrapped and nothing is
            // read from it.
            return in;
        }
        ExtensionPreviewInputStream pin = new ExtensionPreviewInputStream(in);
        // Content that matches no pattern passes, because its type cannot be told from the leading
        // bytes.
        if (!pin.extensions().isEmpty()) {
            if (!pin.extensions().contains(expectedExtension.toLowerCase())) {
                // On a mismatch, the caller's stream is closed here and an empty stream is
                // returned instead.
                in.close();
                return StreamUtil.emptyInputStream();
            }
        }
        // The wrapper is returned rather than in, because the preview bytes now sit in its buffer
        // and reading in directly would skip them.
        return pin;
    }

    @TestOnly
    @Nonnull
    public static TreeMap<String, Set<String>> getAllPatterns() {
        TreeMap<String, Set<String>> result = new TreeMap<>();
        // Keys of different lengths are different strings, so putAll never overwrites an entry.
        for (TreeMap<String, Set<String>> ptm : mMagicIndexList.valuesAsList()) {
            if (ptm != null) {
                result.putAll(ptm);
            }
        }
        return result;
    }

}
