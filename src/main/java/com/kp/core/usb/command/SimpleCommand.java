/*
 * Generic PTP command for any operation code, with zero to three 32-bit parameters and optional
 * outgoing data. The constructor chosen sets numParams, and encodeCommand uses it to pick the
 * matching encoder overload. Received data is not parsed: decodeData stores the buffer itself in
 * the public byteBuffer field for the caller to read.
 */
package com.kp.core.usb.command;

import com.kp.core.Camera;
import com.kp.core.usb.PtpCommand;

import java.nio.ByteBuffer;

public class SimpleCommand extends PtpCommand {
    private int operation;

    /**
     * Defaults to 0 for the operation-only and data-only constructors, so those requests carry no
     * parameters.
     */
    private int numParams;
    private int param0;
    private int param1;
    private int param2;
    private byte[] data = null;
    public ByteBuffer byteBuffer = null;
    public SimpleCommand(Camera camera,int operation) {
        super(camera);
        this.operation = operation;
    }
    public SimpleCommand(Camera camera,int operation,int p0) {
        super(camera);
        this.operation = operation;
        this.param0 = p0;
        this.numParams = 1;
    }
    public SimpleCommand(Camera camera,int operation,int p0,int p1) {
        super(camera);
        this.operation = operation;
        this.param0 = p0;
        this.param1 = p1;
        this.numParams = 2;
    }
    public SimpleCommand(Camera camera,int operation,int p0,int p1,int p2) {
        super(camera);
        this.operation = operation;
        this.param0 = p0;
        this.param1 = p1;
        this.param2 = p2;
        this.numParams = 3;
    }
    public SimpleCommand(Camera camera, int operation, int p0, byte[] data) {
        super(camera);
        this.operation = operation;
        this.param0 = p0;
        this.numParams = 1;
        // Setting hasDataToSend makes encodeData write the data array in a data phase that follows
        // the one-parameter request.
        this.hasDataToSend = true;
        this.data = data;
    }
    public SimpleCommand(Camera camera,int operation,byte[] data) {
        super(camera);
        this.operation = operation;
        this.hasDataToSend = true;
        this.data = data;
    }

    @Override
    public void encodeCommand(ByteBuffer pb) {
        // Example: new SimpleCommand(camera, op, 5, 7) has numParams 2, so only 5 and 7 are sent;
        // param2 stays 0 and is left out.
        if(this.numParams == 3){
            super.encodeCommand(pb, this.operation, this.param0,this.param1,this.param2);
        }else if(this.numParams == 2){
            super.encodeCommand(pb, this.operation, this.param0,this.param1);
        }else if(this.numParams == 1){
            super.encodeCommand(pb, this.operation, this.param0);
        }else{
            super.encodeCommand(pb, this.operation);
        }
    }

    @Override
    public void encodeData(ByteBuffer bb) {
        // A null array writes nothing and leaves the buffer untouched.
        if(this.data != null){
            bb.put(this.data);
        }
    }

    @Override
    protected void decodeData(ByteBuffer byteBuffer, int size) {
        // Only the reference is stored, so callers see the buffer's contents and position as the
        // transport left them; no bytes are copied.
        this.byteBuffer = byteBuffer;

    }

    @Override
    public String toString() {
        // param2 and the data are not part of this text, so a three-parameter command prints only
        // its first two values.
        return "SimpleCommand{" +
                "operation=" + operation +
                ", numParams=" + numParams +
                ", p0=" + param0 +
                ", p1=" + param1 +
                '}';
    }
}
