package jp.valvavel.ninow2.Network.Core;

/**
 * Declares no members and has no behaviour.
 */
public class WebViewClien {
}
