package com.belnovio.cofac.util;

import com.belnovio.cofac.spring.context.AppContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class QrCodeHelper {
    private static final Logger logger = Logger.getLogger(QrCodeHelper.class);

    public static String decodeQrFromImages(List<BufferedImage> imagesToDecode) {
        for (BufferedImage image : imagesToDecode) {
            String decoded = decodeQrFromImage(image);
            if (decoded != null) {
                return decoded;
            }
        }
        return null;
    }

    public static String decodeQrFromFile(File imageFile) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(imageFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return decodeQrFromImage(img);
    }

    public static String decodeQrFromImage(BufferedImage img) {
        BufferedImageLuminanceSource bufferedImageLuminanceSource = new BufferedImageLuminanceSource(img);
        GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(bufferedImageLuminanceSource);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        QRCodeReader codeReader = new QRCodeReader();
        try {
            return codeReader.decode(binaryBitmap).getText();
        } catch (NotFoundException e) {
            logger.error("No barcode found in the image");
        } catch (ChecksumException e) {
            logger.error("Checksum of the code failed");
        } catch (FormatException e) {
            logger.error("The format of the barcode failed");
        }
        return null;
    }

    public static byte[] generateQrCode(AppContext appContext, String data) {
        QRCodeWriter codeWriter = new QRCodeWriter();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            hints.put(EncodeHintType.MARGIN, new Integer(0));
            MatrixToImageWriter.writeToStream(codeWriter.encode(data, BarcodeFormat.QR_CODE, 120, 120, hints), "png",
                    output);
            return output.toByteArray();
        } catch (WriterException e) {
            e.printStackTrace();
            logger.error("could not write qr code");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("could not write to image file");
        }
        return null;
    }

    public static File generateBarcodeFile(AppContext appContext, String uuid) {
        File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
        File result = new File(tempDirectory, uuid + ".png");
        result.deleteOnExit();
        if (result.exists()) {
            return result;
        }
        if (!tempDirectory.exists()) {
            tempDirectory.mkdir();
        }
        try {
            MatrixToImageWriter.writeToStream(new Code128Writer().encode(uuid, BarcodeFormat.CODE_128, 180, 30),
                    "png", new FileOutputStream(result));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
