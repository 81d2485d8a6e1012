/*
 * Stand-in for a USB PTP camera (a Canon EOS, the vendor whose session needs the least of the
 * ones with an event loop: SetRemoteMode, SetEventMode, GetEvent). It serves the JPEG files of a
 * folder over PTP containers (ISO 15740, little-endian): GetDeviceInfo, OpenSession, CloseSession,
 * GetStorageIDs, GetNumObjects, GetObjectHandles, GetObjectInfo, GetObject,
 * GetThumb, and Canon's 0x9114, 0x9115 and 0x9116. Everything it returns comes from the folder: a
 * file's handle, size, name, date and pixels; the thumbnail is the photo scaled down. A JPEG that
 * appears in the folder while a session is open is announced by GetEvent (0xC181). The shadows
 * in this folder plug it in at Android's USB API.
 */
package host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class UsbPtpCamera {
    public static final int VENDOR_CANON = 0x04A9;
    static final int STORAGE_ID = 0x00010001;
    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1006, 0x1007, 0x1008,
            0x1009, 0x100A, 0x9114, 0x9115, 0x9116};

    public final File folder;
    public final UsbDevice device;
    /** The transactions handled, as {operation, transaction id, response code}. */
    public final List<int[]> transactions = new ArrayList<>();
    private final Map<String, Integer> handles = new LinkedHashMap<>();
    private final Map<Integer, byte[]> thumbs = new LinkedHashMap<>();
    private final ArrayDeque<Integer> added = new ArrayDeque<>();
    private final ArrayDeque<byte[]> in = new ArrayDeque<>();
    private byte[] current;
    private int currentOffset;
    private int[] responseParams = new int[0];
    private boolean sessionOpen;
    private boolean attached = true;

    public UsbPtpCamera(File folder, int deviceNumber) {
        this.folder = folder;
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptp.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0, 100);
        configuration.setInterfaces(new UsbInterface[]{ptp});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", deviceNumber), VENDOR_CANON, 0x32D1,
                0, 0, 0, "Canon Inc.", "Canon Digital Camera", "1.00", new UsbConfiguration[]{configuration},
                null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber();
                    }
                });
        scan();
        added.clear();
    }

    private long cableBytes = Long.MAX_VALUE;

    /** The camera is unplugged: every transfer from now on fails. */
    public synchronized void unplug() {
        attached = false;
    }

    /** The cable comes loose once the camera has sent this many more bytes. */
    public synchronized void unplugAfter(long bytes) {
        cableBytes = bytes;
    }

    /** Finds the JPEG files that have no handle yet, in name order. */
    private void scan() {
        File[] files = folder.listFiles((dir, name) -> name.toUpperCase(Locale.ROOT).matches(".*\\.JPE?G"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!handles.containsKey(file.getName())) {
                handles.put(file.getName(), handles.size() + 1);
                added.add(handles.size());
            }
        }
    }

    private File file(int handle) {
        for (Map.Entry<String, Integer> entry : handles.entrySet()) {
            if (entry.getValue() == handle) {
                File file = new File(folder, entry.getKey());
                return file.isFile() ? file : null;
            }
        }
        return null;
    }

    /** The host sends bytes on the bulk-out endpoint; one command container per transfer. */
    public synchronized int bulkOut(byte[] buffer, int offset, int length) {
        if (!attached) {
            return -1;
        }
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        int containerLength = bb.getInt();
        int type = bb.getShort() & 0xffff;
        int operation = bb.getShort() & 0xffff;
        int transactionId = bb.getInt();
        if (type == 1) {
            int[] params = new int[(containerLength - 12) / 4];
            for (int i = 0; i < params.length; i++) {
                params[i] = bb.getInt();
            }
            transact(operation, transactionId, params);
        }
        return length;
    }

    /**
     * The host reads the bulk-in endpoint: the rest of the current container, at most length bytes
     * (a transfer never runs into the next container); 0 when the camera has nothing to send.
     */
    public synchronized int bulkIn(byte[] buffer, int offset, int length) {
        if (!attached) {
            return -1;
        }
        if (current == null) {
            current = in.poll();
            currentOffset = 0;
            if (current == null) {
                return 0;
            }
        }
        int n = Math.min(length, current.length - currentOffset);
        if (n > cableBytes) {
            attached = false;
            return -1;
        }
        cableBytes -= n;
        System.arraycopy(current, currentOffset, buffer, offset, n);
        currentOffset += n;
        if (currentOffset == current.length) {
            current = null;
        }
        return n;
    }

    private void transact(int operation, int transactionId, int[] params) {
        int code;
        try {
            code = respond(operation, transactionId, params);
        } catch (IOException e) {
            code = 0x2002;
        }
        transactions.add(new int[]{operation, transactionId, code});
        ByteBuffer response = le();
        for (int param : responseParams) {
            response.putInt(param);
        }
        responseParams = new int[0];
        data(3, code, transactionId, response);
    }

    /** Queues the data phase, if any, and returns the response code. */
    private int respond(int operation, int transactionId, int[] params) throws IOException {
        if (operation == 0x1001) {
            return data(2, operation, transactionId, deviceInfo());
        }
        if (operation == 0x1002) {
            if (sessionOpen) {
                return 0x201E;
            }
            sessionOpen = true;
            return 0x2001;
        }
        if (Arrays.stream(OPERATIONS).noneMatch(op -> op == operation)) {
            return 0x2005;
        }
        if (!sessionOpen) {
            return 0x2003;
        }
        switch (operation) {
            case 0x1003:
                sessionOpen = false;
                return 0x2001;
            case 0x1004:
                return data(2, operation, transactionId, le().putInt(1).putInt(STORAGE_ID));
            case 0x1006:
            case 0x1007: {
                scan();
                if (params[0] != STORAGE_ID && params[0] != -1) {
                    return 0x2008;
                }
                List<Integer> list = new ArrayList<>();
                for (int handle : handles.values()) {
                    if (file(handle) != null) {
                        list.add(handle);
                    }
                }
                if (operation == 0x1006) {
                    // GetNumObjects answers in the response's parameter.
                    responseParams = new int[]{list.size()};
                    return 0x2001;
                }
                ByteBuffer bb = le().putInt(list.size());
                list.forEach(bb::putInt);
                return data(2, operation, transactionId, bb);
            }
            case 0x1008:
            case 0x1009:
            case 0x100A: {
                File file = file(params[0]);
                if (file == null) {
                    return 0x2009;
                }
                if (operation == 0x1009) {
                    return data(2, operation, transactionId, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).position((int) file.length()));
                }
                byte[] thumb = thumb(params[0], file);
                if (operation == 0x100A) {
                    return thumb.length == 0 ? 0x2010 : data(2, operation, transactionId, ByteBuffer.wrap(thumb).position(thumb.length));
                }
                BufferedImage image = image(file);
                String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT).format(new Date(file.lastModified()));
                return data(2, operation, transactionId, le().putInt(STORAGE_ID).putShort((short) 0x3801).putShort((short) 0)
                        .putInt((int) file.length()).putShort((short) 0x3808).putInt(thumb.length)
                        .putInt(thumb.length == 0 ? 0 : 160).putInt(thumb.length == 0 ? 0 : 120)
                        .putInt(image == null ? 0 : image.getWidth()).putInt(image == null ? 0 : image.getHeight())
                        .putInt(24).putInt(0).putShort((short) 0).putInt(0).putInt(0)
                        .put(string(file.getName())).put(string(date)).put(string(date)).put(string("")));
            }
            case 0x9116: {
                // Canon's event list: ObjectAddedEx records (length, type, handle, storage), then
                // the closing empty record.
                scan();
                ByteBuffer bb = le();
                for (Integer handle; (handle = added.poll()) != null; ) {
                    bb.putInt(16).putInt(0xC181).putInt(handle).putInt(STORAGE_ID);
                }
                return data(2, operation, transactionId, bb.putInt(8).putInt(0));
            }
            default:
                // 0x9114 SetRemoteMode, 0x9115 SetEventMode
                return 0x2001;
        }
    }

    /** The photo's pixels; null when they can't be decoded. */
    private static BufferedImage image(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** The photo scaled down to 160 x 120 JPEG; empty when it can't be decoded. */
    private byte[] thumb(int handle, File file) throws IOException {
        byte[] thumb = thumbs.get(handle);
        if (thumb == null) {
            BufferedImage image = image(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (image != null) {
                BufferedImage small = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.drawImage(image, 0, 0, 160, 120, null);
                g.dispose();
                ImageIO.write(small, "jpg", out);
            }
            thumb = out.toByteArray();
            thumbs.put(handle, thumb);
        }
        return thumb;
    }

    /** Queues a container (2 data, 3 response) holding the payload up to its position. */
    private int data(int type, int code, int transactionId, ByteBuffer payload) {
        int length = 12 + payload.position();
        in.add(ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putShort((short) type)
                .putShort((short) code).putInt(transactionId).put(payload.array(), 0, payload.position()).array());
        return 0x2001;
    }

    private static ByteBuffer le() {
        return ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] string(String s) {
        if (s.isEmpty()) {
            return new byte[1];
        }
        ByteBuffer bb = ByteBuffer.allocate(1 + 2 * (s.length() + 1)).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) (s.length() + 1));
        for (char c : s.toCharArray()) {
            bb.putShort((short) c);
        }
        return bb.putShort((short) 0).array();
    }

    private String serialNumber() {
        return Integer.toHexString(folder.getAbsolutePath().hashCode());
    }

    private ByteBuffer deviceInfo() {
        ByteBuffer bb = le().putShort((short) 100).putInt(11).putShort((short) 100).put(string("")).putShort((short) 0);
        bb.putInt(OPERATIONS.length);
        Arrays.stream(OPERATIONS).forEach(op -> bb.putShort((short) op));
        bb.putInt(3).putShort((short) 0x4002).putShort((short) 0x4003).putShort((short) 0xC181);
        bb.putInt(0).putInt(0).putInt(1).putShort((short) 0x3801);
        bb.put(string("Canon Inc.")).put(string("Canon EOS")).put(string("1-0.0.0"))
                .put(string(serialNumber()));
        return bb;
    }
}
