/*
 * Empty marker interface that declares no members.
 */
package com.dalsatra.duluxcanada.ui;

public interface BrowserMarker {
}
