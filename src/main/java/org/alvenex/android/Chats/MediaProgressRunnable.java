/*
 * Polls ChatListAdapter.mediaPlayer every 100 ms on ChatListAdapter.mainHandler, copying the
 * playback percentage to holder's play button and playbackPositions until position equals
 * duration; holder and message must be set before the first post.
 */
package org.alvenex.android.Chats;

class MediaProgressRunnable implements Runnable {
        ChatListAdapter.ViewHolder holder;
        ChatMessage message;
        @Override
        public void run() {
            // Integer arithmetic: 4500 of 9000 ms gives 50, stored before the end check.
            ChatListAdapter.playbackProgress = ((ChatListAdapter.mediaPlayer.getCurrentPosition() * 100) / ChatListAdapter.mediaPlayer.getDuration());
            holder.playButton.setProgress((int) ChatListAdapter.playbackProgress);
            ChatListAdapter.playbackPositions.put(message.getId(), (int) ChatListAdapter.playbackProgress);
            if(ChatListAdapter.mediaPlayer.getCurrentPosition() == ChatListAdapter.mediaPlayer.getDuration()) {
                ChatListAdapter.mainHandler.removeCallbacksAndMessages(this);
                ChatListAdapter.playbackPositions.remove(message.getId());
            } else {
                ChatListAdapter.mainHandler.postDelayed(this, 100);
            }
        }
    }
