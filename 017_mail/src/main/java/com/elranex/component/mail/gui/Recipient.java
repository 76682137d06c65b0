package com.elranex.component.mail.gui;

import com.elranex.sdk.resmgr.ResMgr;

public class Recipient
{
    private static final transient Class CLASS =
        Recipient.class;
    /**
     * Mode values are indexes into DELIVERY_MODES, so the To, Cc, Bcc order there must match.
     */
    public static final int DELIVERY_MODE_TO = 0;
    public static final int DELIVERY_MODE_CC = 1;
    public static final int DELIVERY_MODE_BCC = 2;

    /**
     * Labels are localized once when the class loads, so getDeliveryMode matches the localized
     * text.
     */
    private static String toStr = ResMgr.getMessage(CLASS,70960, "To:");
    private static String ccStr = ResMgr.getMessage(CLASS,96877, "Cc:");
    private static String bccStr = ResMgr.getMessage(CLASS,84493, "Bcc:");

    public static final String[] DELIVERY_MODES = { toStr
                                                             , ccStr
                                                             , bccStr };
    private int mode = DELIVERY_MODE_TO;
    private String address = "";

    /**
     * Returns the delivery mode used to deliver a message.
     * @param deliveryMode String containing the delivery mode, must
     * be one of the modes defined in DELIVERY_MODES.
     * @return an integer corresponding to a delivery mode or -1 if deliveryMode
     * is invalid.
     */
    public static int getDeliveryMode( String deliveryMode )
    {
        int result = -1;
        for( int i = 0; i < DELIVERY_MODES.length; i++ )
        {
            // Exact, case-sensitive match. A null deliveryMode throws a NullPointerException.
            if( deliveryMode.equals( DELIVERY_MODES[i] ) )
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * The mode is stored unchecked; values outside 0 to 2 are accepted.
     */
    public Recipient( int mode, String address )
    {
        this.mode = mode;
        this.address = address;
    }
    /**
     * Defaults to To with an empty address.
     */
    public Recipient()
    {
        ;
    }
    public int getMode()
    {
        return mode;
    }
    public void setMode( int mode )
    {
        this.mode = mode;
    }
    public String getAddress()
    {
        return address;
    }
    public void setAddress( String address )
    {
        this.address = address;
    }
}
