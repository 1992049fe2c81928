// Stand-in for libbox (sing-box's Go library for Android), which no registry here serves.
package io.nekohasekai.libbox;

public final class StringBox {
    public final String value;

    StringBox(String value) {
        this.value = value;
    }
}
