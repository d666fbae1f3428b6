/*
 * Carries payment orders between app components as Android broadcasts. A JPaymentOrder is packed
 * into a Bundle under the key constants and sent by JPaymentSender with either the request or the
 * reply action. A JPaymentReceiver, once StartServer is called, unpacks incoming extras into a new
 * order and passes it to its listener's matching callback. The inner classes are non-static, so
 * each is tied to the manager that created it and shares its mContext for sending and registering.
 * StopServer must follow StartServer on the same receiver.
 */
package com.gardetia.v5.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class JPaymentManager{
    
    /**
     * Callbacks run from BroadcastReceiver.onReceive, which for a receiver registered without a
     * Handler runs on the main thread.
     */
    public interface JPaymentListener
    {
        void onRequestPayment(JPaymentOrder data);
        void onReplyPayment(JPaymentOrder data);
    }
    
    /**
     * Non-static, so an instance needs an enclosing manager; GetPaymentOrder and the receiver
     * create them.
     */
    public class JPaymentOrder
    {
        /**
         * Fields default to empty strings, so a fresh order converts to a Bundle of empty values
         * rather than nulls.
         */
        public String m_OrderId = "";
        public String m_UserId = "";
        public String m_ItemName = "";
        public String m_ItemDescribe = "";
        public String m_HttpCallback = "";
        public String m_Price = "";
        public String m_GoodsId = "";
        public String m_Status = "";
        

        /**
         * Stores the arguments as given; a null argument stays null here, and after a broadcast
         * round trip FromBundle turns it into an empty string.
         */
        public void SetPaymentData(String OrderID,
                String UserID,
                String ItemName,
                String ItemDescribe,
                String HttpCallback,
                String Price,
                String GoodsID,
                String Status)
        {
            m_OrderId = OrderID;
            m_UserId = UserID;
            m_ItemName = ItemName;
            m_ItemDescribe = ItemDescribe;
            m_HttpCallback = HttpCallback;
            m_Price = Price;
            m_GoodsId = GoodsID;
            m_Status = Status;
            // D is initialized true and never reassigned in this code, so this log always runs.
            if(D) Log.e(TAG, "OrderID : "+OrderID+" UserID : "+UserID+" ItemName : "+ItemName+" ItemDescribe : "+ItemDescribe+" HttpCallback : "+HttpCallback+" Price "+Price+" GoodsID "+GoodsID);
        }
        
        public Bundle ToBundle()
        {
            Bundle packData = new Bundle();
            packData.putString(JPaymentManager_Order_OrderId,  m_OrderId);
            packData.putString(JPaymentManager_Order_UserId , m_UserId);
            packData.putString(JPaymentManager_Order_ItemName , m_ItemName);
            packData.putString(JPaymentManager_Order_ItemDescribe , m_ItemDescribe);
            packData.putString(JPaymentManager_Order_HttpCallback , m_HttpCallback);
            packData.putString(JPaymentManager_Order_Price , m_Price);
            packData.putString(JPaymentManager_Order_GoodsId , m_GoodsId);
            packData.putString(JPaymentManager_Order_Status, m_Status);
            return packData;
        }
        
        /**
         * getString with a default returns "" both for a missing key and for a stored null, so
         * every field is non-null after this call.
         */
        public void FromBundle(Bundle packData)
        {
            m_OrderId = packData.getString(JPaymentManager_Order_OrderId , "");
            m_UserId = packData.getString(JPaymentManager_Order_UserId , "");
            m_ItemName = packData.getString(JPaymentManager_Order_ItemName , "");
            m_ItemDescribe = packData.getString(JPaymentManager_Order_ItemDescribe , "");
            m_HttpCallback = packData.getString(JPaymentManager_Order_HttpCallback , "");
            m_Price = packData.getString(JPaymentManager_Order_Price , "");
            m_GoodsId = packData.getString(JPaymentManager_Order_GoodsId , "");
            m_Status = packData.getString(JPaymentManager_Order_Status, "");
        }
    }
    
    public class JPaymentSender
    {

        /**
         * Sends an implicit broadcast identified only by its action, with the order as extras.
         */
        public void SendPaymentRequest(JPaymentOrder data)
        {
            Intent local = new Intent();  
            local.setAction(JPaymentManager_Order_Request);
            local.putExtras(data.ToBundle());
            mContext.sendBroadcast(local);  
        }

        public void SendPaymentReply(JPaymentOrder data)
        {
            Intent local = new Intent();  
            local.setAction(JPaymentManager_Order_Reply);
            local.putExtras(data.ToBundle());
            mContext.sendBroadcast(local);  
        }
    }
    
    public class JPaymentReceiver
    {
        /**
         * Public and read on every delivery; a null listener makes the receiver decode orders and
         * then drop them.
         */
        public JPaymentListener mPaymentListener = null;
        public BroadcastReceiver mBroadcastReceiver;

        public JPaymentReceiver (JPaymentListener listen)
        {
            mPaymentListener = listen;
        }

        /**
         * Each call creates and registers a new receiver and overwrites mBroadcastReceiver. After
         * two calls, StopServer can unregister only the latest one.
         */
        public void StartServer()
        {
            //create a BroadcastReceiver  
            mBroadcastReceiver = new BroadcastReceiver() {  
                @Override  
                public void onReceive(Context context, Intent intent) {  
                    String action = intent.getAction();
                    if (action != null)
                    {
                        // Action strings are compared exactly; other actions can't arrive because
                        // the filter lists only these two.
                        if(action.equals(JPaymentManager_Order_Request))
                        {
                            Bundle packData = intent.getExtras();
                            // A broadcast without extras is ignored instead of producing an
                            // all-empty order.
                            if(packData != null)
                            {
                                JPaymentOrder data = new JPaymentOrder();
                                data.FromBundle(packData);
                                if(mPaymentListener != null)
                                {
                                    mPaymentListener.onRequestPayment(data);
                                }
                            }
                        }
                        else if(action.equals(JPaymentManager_Order_Reply))
                        {
                            Bundle packData = intent.getExtras();
                            if(packData != null)
                            {
                                JPaymentOrder data = new JPaymentOrder();
                                data.FromBundle(packData);
                                if(mPaymentListener != null)
                                {
                                    mPaymentListener.onReplyPayment(data);
                                }
                            }
                        }
                    }
                }  
            };  
            IntentFilter filter = new IntentFilter();     
            filter.addAction(JPaymentManager_Order_Request); 
            filter.addAction(JPaymentManager_Order_Reply); 
            mContext.registerReceiver(mBroadcastReceiver, filter);  
        }

        /**
         * Requires a prior StartServer: unregisterReceiver throws IllegalArgumentException for a
         * receiver that isn't registered, including on a second call.
         */
        public void StopServer()
        {
            if(D) Log.e(TAG," ----- BroadcastReceiver --- StopServer");
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    
    
    /**
     * Action names and Bundle keys shared by sender and receiver; each value equals its constant
     * name, and both sides must use the same constants.
     */
    public static final String JPaymentManager_Order_Request = "JPaymentManager_Order_Request";
    public static final String JPaymentManager_Order_Reply = "JPaymentManager_Order_Reply";
    public static final String JPaymentManager_Order_OrderId = "JPaymentManager_Order_OrderId";
    public static final String JPaymentManager_Order_UserId = "JPaymentManager_Order_UserId";
    public static final String JPaymentManager_Order_ItemName = "JPaymentManager_Order_ItemName";
    public static final String JPaymentManager_Order_ItemDescribe = "JPaymentManager_Order_ItemDescribe";
    public static final String JPaymentManager_Order_HttpCallback = "JPaymentManager_Order_HttpCallback";
    public static final String JPaymentManager_Order_Price = "JPaymentManager_Order_Price";
    public static final String JPaymentManager_Order_GoodsId = "JPaymentManager_Order_GoodsId";
    public static final String JPaymentManager_Order_Status = "JPaymentManager_Order_Status";
    
    
    
    private static boolean D = true;
    private static String TAG = "++JPaymentManager++";
    
    
    /**
     * Context used for every sendBroadcast and registerReceiver made through this manager and its
     * inner objects.
     */
    private Context mContext = null;
    
    public JPaymentManager(Context context)
    {
        if(D) Log.e(TAG, " +++ JPaymentManager +++ ");
        mContext = context;
    }
    
    
    public JPaymentOrder GetPaymentOrder()
    {
        return new JPaymentOrder();
    }
    
    public JPaymentSender GetPaymentSender()
    {
        return new JPaymentSender();
    }
    
    /**
     * Builds and broadcasts a request in one call. Example: OrderID "o1" and Price "6" become
     * extras JPaymentManager_Order_OrderId="o1" and JPaymentManager_Order_Price="6" under the
     * request action. A started receiver rebuilds an order with m_OrderId "o1" and calls
     * onRequestPayment.
     */
    public void SendRequestPayBroadCast(String OrderID,
            String UserID,
            String ItemName,
            String ItemDescribe,
            String HttpCallback,
            String Price,
            String GoodsID,
            String Status)
    {
        JPaymentOrder pay_data = this.GetPaymentOrder();
        Log.e(TAG, "OrderID : "+OrderID+" "
                + "UserID : "+UserID+" "
                + "ItemName : "+ItemName+" "
                + "ItemDescribe : "+ItemDescribe+" "
                + "HttpCallback : "+HttpCallback+" "
                + "Price "+Price+" "
                + "GoodsID "+GoodsID);
        pay_data.SetPaymentData(OrderID, UserID, ItemName, ItemDescribe, HttpCallback, Price, GoodsID, Status);
        this.GetPaymentSender().SendPaymentRequest(pay_data);
    }

    /**
     * Same as the request path, but uses the reply action, so started receivers call
     * onReplyPayment instead.
     */
    public void SendReplyPayBroadCast(String OrderID,
            String UserID,
            String ItemName,
            String ItemDescribe,
            String HttpCallback,
            String Price,
            String GoodsID,
            String Status)
    {
        JPaymentOrder pay_data = this.GetPaymentOrder();
        Log.e(TAG, "OrderID : "+OrderID+" "
                + "UserID : "+UserID+" "
                + "ItemName : "+ItemName+" "
                + "ItemDescribe : "+ItemDescribe+" "
                + "HttpCallback : "+HttpCallback+" "
                + "Price "+Price+" "
                + "GoodsID "+GoodsID);
        pay_data.SetPaymentData(OrderID, UserID, ItemName, ItemDescribe, HttpCallback, Price, GoodsID, Status);
        this.GetPaymentSender().SendPaymentReply(pay_data);
    }

    
    /**
     * Returns a new receiver each time; it hears nothing until StartServer is called on it.
     */
    public JPaymentReceiver GetPaymentReceiver(JPaymentListener listen)
    {
        return new JPaymentReceiver(listen);
    }
}
