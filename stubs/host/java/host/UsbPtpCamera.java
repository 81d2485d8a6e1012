/*
 * Stand-in for a USB PTP camera. It serves the JPEG files of a folder over PTP containers
 * (ISO 15740, little-endian): GetDeviceInfo, OpenSession, CloseSession, GetStorageIDs,
 * GetNumObjects, GetObjectHandles, GetObjectInfo, GetObject and GetThumb. Everything it returns
 * comes from the folder: a file's handle, size, name, date and pixels; the thumbnail is the photo
 * scaled down. It presents itself as one of three bodies (Vendor), each answering what the app's
 * path for that vendor sends, and each telling of a JPEG that appears in the folder while
 * connected in its own way:
 * - a Canon EOS (the default): SetRemoteMode 0x9114, SetEventMode 0x9115, and GetEvent 0x9116
 *   announcing the new photo (0xC181);
 * - a Nikon: GetDevicePropCodes 0x90CA, SetDevicePropValue 0x1016 (the value kept and reported
 *   by a DevicePropChanged event and GetDevicePropDesc 0x1014), and the event check 0x90C7
 *   announcing the new photo (ObjectAdded 0x4002);
 * - a Sony in PC-remote mode (event 0xC201 in its device info): no storage of its own, the
 *   handshake 0x9201/0x9202, and the all-properties read 0x9209, in which 0xD215 rises above
 *   0x8000 for each new photo; the photo is then object 0xFFFFC001.
 * The shadows in this folder plug it in at Android's USB API.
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
    static final int STORAGE_ID = 0x00010001;
    /** The handle under which a Sony in PC-remote mode hands over its newest photo. */
    static final int SONY_NEW_OBJECT = 0xFFFFC001;

    /** The bodies it can be: USB vendor and product id, manufacturer, model, operations and events. */
    public enum Vendor {
        CANON(0x04A9, 0x32D1, "Canon Inc.", "Canon EOS", new int[]{0x1001, 0x1002, 0x1003, 0x1004, 0x1006, 0x1007,
                0x1008, 0x1009, 0x100A, 0x9114, 0x9115, 0x9116}, new int[]{0x4002, 0x4003, 0xC181}),
        NIKON(0x04B0, 0x0434, "Nikon Corporation", "D750", new int[]{0x1001, 0x1002, 0x1003, 0x1004, 0x1006, 0x1007,
                0x1008, 0x1009, 0x100A, 0x1014, 0x1016, 0x90C7, 0x90CA}, new int[]{0x4002, 0x4006}),
        SONY(0x054C, 0x0C34, "Sony Corporation", "ILCE-7M3", new int[]{0x1001, 0x1002, 0x1003, 0x1008, 0x1009,
                0x9201, 0x9202, 0x9209}, new int[]{0xC201, 0xC203});

        final int vendorId;
        final int productId;
        final String manufacturer;
        final String model;
        final int[] operations;
        final int[] events;

        Vendor(int vendorId, int productId, String manufacturer, String model, int[] operations, int[] events) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.manufacturer = manufacturer;
            this.model = model;
            this.operations = operations;
            this.events = events;
        }
    }

    public final Vendor vendor;
    public final File folder;
    public final UsbDevice device;
    /** The device property values set by the host, as {property, value, size in bytes}. */
    public final List<int[]> propertiesSet = new ArrayList<>();
    /** The Nikon's device properties and their values (0xD1F0, UINT8: the connection mode). */
    private final Map<Integer, Integer> properties = new LinkedHashMap<>(Map.of(0xD1F0, 1));
    /** Properties changed since the last event check. */
    private final ArrayDeque<Integer> changed = new ArrayDeque<>();
    /** A SetDevicePropValue waiting for its data phase: {transaction id, property}. */
    private int[] pendingSet;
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

    public UsbPtpCamera(Vendor vendor, File folder, int deviceNumber) {
        this.vendor = vendor;
        this.folder = folder;
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptp.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0, 100);
        configuration.setInterfaces(new UsbInterface[]{ptp});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", deviceNumber), vendor.vendorId, vendor.productId,
                0, 0, 0, vendor.manufacturer, vendor.model, "1.00", new UsbConfiguration[]{configuration},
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
            if (operation == 0x1016) {
                // SetDevicePropValue answers after its data phase.
                pendingSet = new int[]{transactionId, params[0]};
            } else {
                transact(operation, transactionId, params);
            }
        } else if (type == 2 && pendingSet != null) {
            // The value, little-endian, in as many bytes as its datatype takes (kept to 32 bits).
            int size = containerLength - 12;
            int value = 0;
            for (int i = 0; i < size && i < 4; i++) {
                value |= (bb.get() & 0xff) << (8 * i);
            }
            propertiesSet.add(new int[]{pendingSet[1], value, size});
            if (properties.containsKey(pendingSet[1])) {
                properties.put(pendingSet[1], value);
                changed.add(pendingSet[1]);
            }
            transact(operation, pendingSet[0], new int[]{pendingSet[1]});
            pendingSet = null;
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
        if (Arrays.stream(vendor.operations).noneMatch(op -> op == operation)) {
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
                // A Sony in PC-remote mode hands over its oldest photo not yet taken, once.
                boolean sonyNew = vendor == Vendor.SONY && params[0] == SONY_NEW_OBJECT;
                int handle = sonyNew && !added.isEmpty() ? added.peek() : params[0];
                File file = file(handle);
                if (file == null) {
                    return 0x2009;
                }
                if (operation == 0x1009) {
                    if (sonyNew) {
                        added.poll();
                    }
                    return data(2, operation, transactionId, ByteBuffer.wrap(Files.readAllBytes(file.toPath())).position((int) file.length()));
                }
                byte[] thumb = thumb(handle, file);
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
            case 0x1014:
                // GetDevicePropDesc: code, UINT8 datatype, get/set, factory and current value, no form.
                if (!properties.containsKey(params[0])) {
                    return 0x200A;
                }
                return data(2, operation, transactionId, le().putShort((short) (int) params[0]).putShort((short) 2).put((byte) 1)
                        .put((byte) 1).put((byte) (int) properties.get(params[0])).put((byte) 0));
            case 0x1016:
                return properties.containsKey(params[0]) ? 0x2001 : 0x200A;
            case 0x90CA: {
                // Nikon's GetDevicePropCodes: its vendor properties as a UINT16 array.
                ByteBuffer bb = le().putInt(properties.size());
                properties.keySet().forEach(code -> bb.putShort((short) (int) code));
                return data(2, operation, transactionId, bb);
            }
            case 0x90C7: {
                // Nikon's event check: a UINT16 count, then each event's UINT16 code and UINT32
                // parameter.
                scan();
                ByteBuffer bb = le().putShort((short) (added.size() + changed.size()));
                for (Integer handle; (handle = added.poll()) != null; ) {
                    bb.putShort((short) 0x4002).putInt(handle);
                }
                for (Integer property; (property = changed.poll()) != null; ) {
                    bb.putShort((short) 0x4006).putInt(property);
                }
                return data(2, operation, transactionId, bb);
            }
            case 0x9209:
                // Sony's all-properties read: a count, 4 reserved bytes, then each property with
                // Sony's flag byte after get/set. 0xD215 (UINT16) is 0x8000 plus the photos taken
                // and not yet handed over.
                scan();
                return data(2, operation, transactionId, le().putInt(1).putInt(0).putShort((short) 0xD215).putShort((short) 4)
                        .put((byte) 0).put((byte) 1).putShort((short) 0).putShort((short) (0x8000 + added.size())).put((byte) 0));
            default:
                // 0x9114 SetRemoteMode, 0x9115 SetEventMode; Sony's 0x9201 and 0x9202 handshake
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
        bb.putInt(vendor.operations.length);
        Arrays.stream(vendor.operations).forEach(op -> bb.putShort((short) op));
        bb.putInt(vendor.events.length);
        Arrays.stream(vendor.events).forEach(event -> bb.putShort((short) event));
        bb.putInt(0).putInt(0).putInt(1).putShort((short) 0x3801);
        bb.put(string(vendor.manufacturer)).put(string(vendor.model)).put(string("1-0.0.0"))
                .put(string(serialNumber()));
        return bb;
    }
}
