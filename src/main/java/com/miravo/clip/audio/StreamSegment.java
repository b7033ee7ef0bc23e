package com.miravo.clip.audio;

class StreamSegment
{
   /**
    * Extra time added to every shortcast and tweet track length in getNext.
    */
   static final int SEGMENT_AUDIO_DELAY = 3000; // In milliseconds.

   int rangeFrom;
   int rangeThrough;

   StreamSegment(int rangeFrom, int rangeThrough)
   {
      this.rangeFrom = rangeFrom;
      this.rangeThrough = rangeThrough;
   }
}
