/*
 * Field-less marker event whose type alone carries the signal.
 */
package kr.co.bribetra.jphoto.eventbus.event;

public class ReloadGalleryCompletedEvent {
}
