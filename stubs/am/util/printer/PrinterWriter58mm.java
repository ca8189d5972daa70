package am.util.printer;

/**
 * Stand-in writer for 58 mm paper (see PrinterWriter).
 */
public class PrinterWriter58mm extends PrinterWriter {

    public PrinterWriter58mm(int parting, int width) {
        super(parting, width);
    }
}
