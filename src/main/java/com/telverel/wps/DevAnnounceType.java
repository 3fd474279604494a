package com.telverel.wps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A receiver's announce record, 128 bytes: its IPv4 address, model, protocol version, ports,
 * login code switch, model settings, name and SSID. Discovery answers carry it, and so does the
 * CONNECT_THRU_IP answer.
 */
public class DevAnnounceType
{
    public static final int SIZE = 128;

    public InetAddress IP_Address;
    public byte[] Model = new byte[16];
    public byte[] Protocol_Version = new byte[2];
    public short Command_Port;
    public short Data_Port;
    public short Video_Port;
    public short Remoting_Port;
    public byte Disable_Login_Code;
    public byte Model_Config;
    public byte[] Model_Filter = new byte[2];
    public byte[] Custom_Device_Name = new byte[32];
    public byte[] Device_SSID_Name = new byte[32];

    /**
     * Reads the record at the start of buf.
     */
    public void setData(ByteBuffer buf) throws UnknownHostException
    {
        ByteBuffer rec = buf.duplicate();
        rec.rewind();
        read(rec);
    }

    /**
     * Reads the record at buf's position and moves past it. Returns false, leaving this record
     * as it was, when fewer than 128 bytes are left or the next record has no address.
     */
    public boolean setDataSeries(ByteBuffer buf) throws UnknownHostException
    {
        if (buf.remaining() < SIZE || buf.getInt(buf.position()) == 0) {
            return false;
        }
        read(buf);
        return true;
    }

    private void read(ByteBuffer rec) throws UnknownHostException
    {
        int start = rec.position();
        byte[] ip = new byte[4];
        rec.get(ip);
        IP_Address = InetAddress.getByAddress(ip);
        rec.get(Model);
        rec.get(Protocol_Version);
        Command_Port = rec.getShort();
        Data_Port = rec.getShort();
        Video_Port = rec.getShort();
        Remoting_Port = rec.getShort();
        Disable_Login_Code = rec.get();
        Model_Config = rec.get();
        rec.get(Model_Filter);
        rec.get(Custom_Device_Name);
        rec.get(Device_SSID_Name);
        rec.position(start + SIZE);
    }
}
