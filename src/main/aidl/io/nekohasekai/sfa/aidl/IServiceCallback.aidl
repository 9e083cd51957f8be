package io.nekohasekai.sfa.aidl;

interface IServiceCallback {
    void onServiceStatusChanged(int status);
}
