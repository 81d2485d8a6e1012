/*
 * Maps a PTP response code to a readable name for logs and error messages. The standard's named
 * responses run without gaps from 0x2001 (OK) to 0x2020, so the switch covers exactly that range.
 * Every other value, vendor codes included, falls through to a hex string.
 */
package com.kp.core;

/**
 * PTP codes of ISO 15740.
 */
public class PtpConstants {

    /**
     * The name of a response code, or its hex value when the standard does not name it.
     */
    public static String responseToString(int code) {
        // Hex case labels are matched by value, so their letter case does not matter; 0x200a and
        // 0x200A pick the same branch.
        switch (code) {
            case 0x2001:
                return "OK";
            case 0x2002:
                return "General_Error";
            case 0x2003:
                return "Session_Not_Open";
            case 0x2004:
                return "Invalid_TransactionID";
            case 0x2005:
                return "Operation_Not_Supported";
            case 0x2006:
                return "Parameter_Not_Supported";
            case 0x2007:
                return "Incomplete_Transfer";
            case 0x2008:
                return "Invalid_StorageID";
            case 0x2009:
                return "Invalid_ObjectHandle";
            case 0x200A:
                return "DeviceProp_Not_Supported";
            case 0x200B:
                return "Invalid_ObjectFormatCode";
            case 0x200C:
                return "Store_Full";
            case 0x200D:
                return "Object_WriteProtected";
            case 0x200E:
                return "Store_Read_Only";
            case 0x200F:
                return "Access_Denied";
            case 0x2010:
                return "No_Thumbnail_Present";
            case 0x2011:
                return "SelfTest_Failed";
            case 0x2012:
                return "Partial_Deletion";
            case 0x2013:
                return "Store_Not_Available";
            case 0x2014:
                return "Specification_By_Format_Unsupported";
            case 0x2015:
                return "No_Valid_ObjectInfo";
            case 0x2016:
                return "Invalid_Code_Format";
            case 0x2017:
                return "Unknown_Vendor_Code";
            case 0x2018:
                return "Capture_Already_Terminated";
            case 0x2019:
                return "Device_Busy";
            case 0x201A:
                return "Invalid_ParentObject";
            case 0x201B:
                return "Invalid_DeviceProp_Format";
            case 0x201C:
                return "Invalid_DeviceProp_Value";
            case 0x201D:
                return "Invalid_Parameter";
            case 0x201E:
                return "Session_Already_Open";
            case 0x201F:
                return "Transaction_Cancelled";
            case 0x2020:
                return "Specification_of_Destination_Unsupported";
            // toHexString gives lower case without padding, so 0xA001 becomes "0xa001" and 0x2000
            // becomes "0x2000". A code sign-extended from a 16-bit read prints all eight digits,
            // as with (short) 0xA001 giving "0xffffa001". Mask such a code with 0xffff first.
            default:
                return "0x" + Integer.toHexString(code);
        }
    }
}
