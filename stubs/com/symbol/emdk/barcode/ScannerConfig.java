// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

/** The scanner's settings: which decoders are on and how a decode is signalled. */
public class ScannerConfig {

    public enum AudioStreamType { RINGER }

    public enum DecodeAudioFeedbackMode { BOTH }

    public enum DecodeLEDFeedbackMode { BOTH }

    public static class Decoder {
        /**
         * Every decoder starts disabled in this stub, because nothing sets this field; in the EMDK
         * the config from getConfig holds the scanner's current settings, where common decoders
         * such as Code 128 are on by default.
         */
        public boolean enabled;
    }

    public static class DecoderParams {
        public final Decoder australianPostal = new Decoder();
        public final Decoder aztec = new Decoder();
        public final Decoder canadianPostal = new Decoder();
        public final Decoder chinese2of5 = new Decoder();
        public final Decoder codaBar = new Decoder();
        public final Decoder code11 = new Decoder();
        public final Decoder code128 = new Decoder();
        public final Decoder code39 = new Decoder();
        public final Decoder code93 = new Decoder();
        public final Decoder compositeAB = new Decoder();
        public final Decoder compositeC = new Decoder();
        public final Decoder d2of5 = new Decoder();
        public final Decoder dataMatrix = new Decoder();
        public final Decoder dutchPostal = new Decoder();
        public final Decoder ean13 = new Decoder();
        public final Decoder ean8 = new Decoder();
        public final Decoder gs1Databar = new Decoder();
        public final Decoder gs1DatabarExp = new Decoder();
        public final Decoder gs1DatabarLim = new Decoder();
        public final Decoder hanXin = new Decoder();
        public final Decoder i2of5 = new Decoder();
        public final Decoder japanesePostal = new Decoder();
        public final Decoder korean3of5 = new Decoder();
        public final Decoder mailMark = new Decoder();
        public final Decoder matrix2of5 = new Decoder();
        public final Decoder maxiCode = new Decoder();
        public final Decoder microPDF = new Decoder();
        public final Decoder microQR = new Decoder();
        public final Decoder msi = new Decoder();
        public final Decoder pdf417 = new Decoder();
        public final Decoder qrCode = new Decoder();
        public final Decoder signature = new Decoder();
        public final Decoder tlc39 = new Decoder();
        public final Decoder triOptic39 = new Decoder();
        public final Decoder ukPostal = new Decoder();
        public final Decoder upca = new Decoder();
        public final Decoder upce0 = new Decoder();
        public final Decoder upce1 = new Decoder();
        public final Decoder us4State = new Decoder();
        public final Decoder us4StateFics = new Decoder();
        public final Decoder usPlanet = new Decoder();
        public final Decoder usPostNet = new Decoder();
        public final Decoder webCode = new Decoder();
    }

    public static class ScanParams {
        /**
         * These scan parameters likewise start at false, null and 0 here, instead of the scanner's
         * current values.
         */
        public boolean decodeHapticFeedback;
        public AudioStreamType audioStreamType;
        public String decodeAudioFeedbackUri;
        public DecodeAudioFeedbackMode decodeAudioFeedbackMode;
        public boolean decodeLEDFeedback;
        public DecodeLEDFeedbackMode decodeLEDFeedbackMode;
        public int decodeLEDTime;
    }

    public final DecoderParams decoderParams = new DecoderParams();
    public final ScanParams scanParams = new ScanParams();
}
