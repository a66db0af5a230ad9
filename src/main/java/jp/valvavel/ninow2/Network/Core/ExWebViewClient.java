/*
 * Serves WebView resource loads from a WebViewAssetLoader and hands tel: and mailto: links to
 * other apps through the owning Activity. Both shouldInterceptRequest overloads delegate to the
 * loader, so a null from it lets the WebView fetch the URL itself. The page start, finish and
 * error callbacks do nothing.
 */
package jp.valvavel.ninow2.Network.Core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import jp.valvavel.ninow2.Common.OperationLog;

public class ExWebViewClient extends WebViewClient {
	private final Activity procActivity;
	private final WebViewAssetLoader asset_loader;

	public ExWebViewClient(Activity activity, WebViewAssetLoader loader) {
		super();
		this.procActivity = activity;
		this.asset_loader = loader;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		WebResourceResponse response = asset_loader.shouldInterceptRequest(request.getUrl());
		return response;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return asset_loader.shouldInterceptRequest(Uri.parse(url));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		try {
			String url = request.getUrl().toString();
			// A tel: link opens the dialer prefilled with the number, reloads the current page and
			// returns true so the WebView does not try to load the tel: URL itself.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				this.procActivity.startActivity(intent);

				view.reload();
				return true;
			} else if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				this.procActivity.startActivity(intent);

				return true;
			}
		} catch (Exception ex) {
			OperationLog.getInstance().exception(ex);
		}
		// Any other scheme, or a startActivity that throws, returns false so the WebView loads the
		// URL normally.
		return false;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
	@Override
	public void onPageFinished(WebView view, String url) {
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}
}
