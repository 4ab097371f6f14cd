/*
 * Key under which an ApiCallManager keeps its ApiCall entries; keys compare by identity, so each
 * key object stands for one registered API.
 */
package app.apiclient;

public final class CallbackKey {
}
