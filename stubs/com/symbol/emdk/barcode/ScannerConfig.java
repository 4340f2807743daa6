// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

/** The scanner's settings: which decoders are on and how a decode is signalled. */
public class ScannerConfig {

    public enum AudioStreamType { RINGER, MEDIA, ALARMS }

    public enum DecodeAudioFeedbackMode { LOCAL, REMOTE, BOTH, DISABLE }

    public enum DecodeLEDFeedbackMode { LOCAL, REMOTE, BOTH, DISABLE }

    public static class Decoder {
        public boolean enabled;

        Decoder(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class DecoderParams {
        public final Decoder australianPostal = new Decoder(false);
        public final Decoder aztec = new Decoder(false);
        public final Decoder canadianPostal = new Decoder(false);
        public final Decoder chinese2of5 = new Decoder(false);
        public final Decoder codaBar = new Decoder(false);
        public final Decoder code11 = new Decoder(false);
        public final Decoder code128 = new Decoder(true);
        public final Decoder code39 = new Decoder(true);
        public final Decoder code93 = new Decoder(false);
        public final Decoder compositeAB = new Decoder(false);
        public final Decoder compositeC = new Decoder(false);
        public final Decoder d2of5 = new Decoder(false);
        public final Decoder dataMatrix = new Decoder(true);
        public final Decoder dutchPostal = new Decoder(false);
        public final Decoder ean13 = new Decoder(true);
        public final Decoder ean8 = new Decoder(true);
        public final Decoder gs1Databar = new Decoder(false);
        public final Decoder gs1DatabarExp = new Decoder(false);
        public final Decoder gs1DatabarLim = new Decoder(false);
        public final Decoder hanXin = new Decoder(false);
        public final Decoder i2of5 = new Decoder(false);
        public final Decoder japanesePostal = new Decoder(false);
        public final Decoder korean3of5 = new Decoder(false);
        public final Decoder mailMark = new Decoder(false);
        public final Decoder matrix2of5 = new Decoder(false);
        public final Decoder maxiCode = new Decoder(false);
        public final Decoder microPDF = new Decoder(false);
        public final Decoder microQR = new Decoder(false);
        public final Decoder msi = new Decoder(false);
        public final Decoder pdf417 = new Decoder(true);
        public final Decoder qrCode = new Decoder(true);
        public final Decoder signature = new Decoder(false);
        public final Decoder tlc39 = new Decoder(false);
        public final Decoder triOptic39 = new Decoder(false);
        public final Decoder ukPostal = new Decoder(false);
        public final Decoder upca = new Decoder(true);
        public final Decoder upce0 = new Decoder(false);
        public final Decoder upce1 = new Decoder(false);
        public final Decoder us4State = new Decoder(false);
        public final Decoder us4StateFics = new Decoder(false);
        public final Decoder usPlanet = new Decoder(false);
        public final Decoder usPostNet = new Decoder(false);
        public final Decoder webCode = new Decoder(false);
    }

    public static class ScanParams {
        public boolean decodeHapticFeedback;
        public AudioStreamType audioStreamType = AudioStreamType.RINGER;
        public String decodeAudioFeedbackUri = "";
        public DecodeAudioFeedbackMode decodeAudioFeedbackMode = DecodeAudioFeedbackMode.LOCAL;
        public boolean decodeLEDFeedback = true;
        public DecodeLEDFeedbackMode decodeLEDFeedbackMode = DecodeLEDFeedbackMode.LOCAL;
        public int decodeLEDTime = 75;
    }

    public final DecoderParams decoderParams = new DecoderParams();
    public final ScanParams scanParams = new ScanParams();
}
