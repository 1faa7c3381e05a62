// Stand-in for the maker's push client (com.brarofen.push2), which can't be had: what the push
// client hands a message or a tapped push to.
package com.brarofen.push2;

import android.content.Intent;

import com.brarofen.push2.protocol.Download;

public interface PushListener {

  void handleIntent(Intent intent);

  void handleDownloadPush(Download download);
}
