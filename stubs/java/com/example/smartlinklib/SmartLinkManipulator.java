// Stand-in for smartlinklib's SmartLinkManipulator (com.example.smartlinklib, not served): only the
// callback interface the WiFi-adding activities implement. Nothing here starts a smart link, so the
// callbacks are never called.
package com.example.smartlinklib;

public class SmartLinkManipulator {

    public interface ConnectCallBack {
        void onConnect(ModuleInfo moduleInfo);

        void onConnectOk();

        void onConnectTimeOut();
    }
}
