package com.dormelio.jinx;

import com.dormelio.util.WorkerThread;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A recording, read while it downloads into memory. The format (all
 * numbers big-endian, texts as DataOutputStream.writeUTF):
 * <pre>
 * int magic 0x4A564352 ("JVCR"), int version, long total time (ms),
 * int annotation count, then name and value texts,
 * int index count, then long time and title text,
 * then entries to the end: long time, byte marker (0 message, 1 disconnect),
 * and for a message short source, byte type, int length and the payload.
 * </pre>
 */
public class VCRFile
{
   public static final int MAGIC = 0x4A564352;
   private static final int VERSION = 1;
   private static final int HISTORY_SIZE = 32;

   private final URL url;
   private final List<VCRBufferListener> bufferListeners =
      new CopyOnWriteArrayList<VCRBufferListener>();
   private final List<URLFillErrorListener> errorListeners =
      new CopyOnWriteArrayList<URLFillErrorListener>();
   private final Map<String, String> annotations = new HashMap<String, String>();
   private final List<IndexEntry> index = new ArrayList<IndexEntry>();
   private final LinkedList<String> history = new LinkedList<String>();

   // the download, guarded by this
   private byte[] data = new byte[4096];
   private int count = 0;
   private long contentLength = -1L;
   private int headerEnd = -1;
   private long totalTime = -1L;
   private boolean done = false;
   private volatile boolean open = false;
   private Throwable readerError = null;
   private InputStream source = null;

   // the reader
   private int readPos = 0;
   private long readIndex = 0L;
   private final DataInputStream reader = new DataInputStream(new InputStream()
   {
      public int read() throws IOException
      {
         return readDownloaded();
      }
   });

   public VCRFile(URL url)
   {
      this.url = url;
   }

   public static int getExpectedVersion()
   {
      return VERSION;
   }

   /**
    * Start downloading the recording and read its header.
    *
    * @param mode    'r', the only mode
    * @throws IOException   if the source can't be read
    * @throws VCRException  if the recording is of another version
    */
   public void open(char mode) throws IOException, VCRException
   {
      if (mode != 'r')
      {
         throw new IllegalArgumentException("Recordings open for reading only");
      }
      open = true;
      log("open " + url);
      new WorkerThread(new Runnable()
      {
         public void run()
         {
            download();
         }
      }, "Download " + url).start();
      Throwable error;
      synchronized (this)
      {
         while (headerEnd < 0 && !done)
         {
            try
            {
               wait();
            }
            catch (InterruptedException ex)
            {
               close();
               throw new InterruptedIOException();
            }
         }
         error = (headerEnd < 0) ? readerError : null;
      }
      if (error instanceof VCRException)
      {
         throw (VCRException) error;
      }
      if (error != null)
      {
         throw (error instanceof IOException) ? (IOException) error : new IOException(error);
      }
      reset();
   }

   public boolean isOpen()
   {
      return open;
   }

   /**
    * Stop the download.
    */
   public void close()
   {
      open = false;
      final InputStream in;
      synchronized (this)
      {
         in = source;
      }
      if (in != null)
      {
         // an HTTP stream waits for its reader's lock to close, so it is closed aside
         new WorkerThread(new Runnable()
         {
            public void run()
            {
               try
               {
                  in.close();
               }
               catch (IOException ex)
               {
                  // closing anyway
               }
            }
         }, "Close " + url).start();
      }
      log("close");
   }

   /**
    * Go back to the first entry.
    */
   public synchronized void reset()
   {
      readPos = headerEnd;
      readIndex = 0L;
      log("reset to " + readPos);
   }

   /**
    * Read the next entry, waiting until its bytes have arrived.
    *
    * @throws EOFException  at the end of the recording
    */
   public VCREntry read() throws IOException
   {
      VCREntry entry = readEntry(reader, readIndex + 1, readPos);
      readIndex = entry.getIndex();
      log("read " + entry);
      return entry;
   }

   public String getAnnotation(String name)
   {
      return annotations.get(name);
   }

   public IndexEntry[] getRecordingIndex()
   {
      return index.toArray(new IndexEntry[0]);
   }

   public DataProvider getRecordingIndexProvider()
   {
      return new DataProvider()
      {
         public Object getData()
         {
            return getRecordingIndex();
         }
      };
   }

   public void addVCRBufferListener(VCRBufferListener l)
   {
      bufferListeners.add(l);
   }

   public void removeVCRBufferListener(VCRBufferListener l)
   {
      bufferListeners.remove(l);
   }

   public void addURLFillErrorListener(URLFillErrorListener l)
   {
      if (l != null)
      {
         errorListeners.add(l);
      }
   }

   public void removeURLFillErrorListener(URLFillErrorListener l)
   {
      errorListeners.remove(l);
   }

   /**
    * @return why the download failed, or null
    */
   public synchronized Throwable getReaderError()
   {
      return readerError;
   }

   /**
    * @return the recent I/O steps, a line each
    */
   public synchronized String getReaderHistory()
   {
      return String.join("\n", history);
   }

   /**
    * @return the reader's position and the download's size
    */
   public synchronized String getReaderStatus()
   {
      return "read position " + readPos + ", entry " + readIndex + "; downloaded " + count
         + " of " + contentLength + " bytes" + (done ? ", done" : "") + "; header "
         + headerEnd + " bytes, total time " + totalTime + " ms";
   }

   /**
    * @return a hex dump of the downloaded bytes from offset, at most len of
    *         them, or null when there are none
    */
   public synchronized String dumpFileData(long offset, int len)
   {
      return hexDump((int) Math.max(0L, offset), (int) Math.min(count, offset + len));
   }

   /**
    * @return a hex dump of the bytes around the reader's position, or null
    *         when there are none
    */
   public synchronized String dumpReadRegion(int before, int after)
   {
      return hexDump(Math.max(0, readPos - before), Math.min(count, readPos + after));
   }

   public String toString()
   {
      return url.toString();
   }

   private String hexDump(int from, int to)
   {
      if (from >= to)
      {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = from; i < to; i++)
      {
         if ((i - from) % 16 == 0)
         {
            sb.append(i > from ? "\n" : "").append(String.format("%08x:", i));
         }
         sb.append(String.format(" %02x", data[i]));
      }
      return sb.toString();
   }

   private synchronized void log(String step)
   {
      history.add(step);
      if (history.size() > HISTORY_SIZE)
      {
         history.removeFirst();
      }
   }

   /**
    * The reader's next downloaded byte, waiting for it to arrive.
    */
   private synchronized int readDownloaded() throws IOException
   {
      while (readPos >= count && !done)
      {
         try
         {
            wait();
         }
         catch (InterruptedException ex)
         {
            // kept, so that a read(byte[]) that swallows this exception throws on its next byte
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
         }
      }
      if (readPos < count)
      {
         return data[readPos++] & 0xff;
      }
      if (readerError != null)
      {
         throw new IOException("The download failed: " + readerError, readerError);
      }
      return -1;
   }

   private synchronized void append(byte[] b, int off, int len)
   {
      if (count + len > data.length)
      {
         data = Arrays.copyOf(data, Math.max(count + len, data.length * 2));
      }
      System.arraycopy(b, off, data, count, len);
      count += len;
      notifyAll();
   }

   /**
    * Download the recording, reading its header and then its entries as they arrive.
    */
   private void download()
   {
      long idx = 0L;
      long time = -1L;
      try
      {
         URLConnection con = url.openConnection();
         BufferedInputStream buffered;
         synchronized (this)
         {
            source = con.getInputStream();
            contentLength = con.getContentLengthLong();
            buffered = new BufferedInputStream(source);
         }
         // every byte parsed is kept for the reader
         DataInputStream in = new DataInputStream(new FilterInputStream(buffered)
         {
            public int read() throws IOException
            {
               int b = super.read();
               if (b >= 0)
               {
                  append(new byte[] { (byte) b }, 0, 1);
               }
               return b;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
               int n = super.read(b, off, len);
               if (n > 0)
               {
                  append(b, off, n);
               }
               return n;
            }
         });
         readHeader(in);
         while (true)
         {
            int start;
            synchronized (this)
            {
               start = count;
            }
            VCREntry entry;
            try
            {
               entry = readEntry(in, idx + 1, start);
            }
            catch (EOFException ex)
            {
               if (start == count)
               {
                  break;
               }
               throw new EOFException("The recording ends inside entry " + (idx + 1));
            }
            idx = entry.getIndex();
            time = entry.getTime();
            // one event for each piece that has arrived
            if (buffered.available() == 0)
            {
               fireBufferStatus(contentLength, time, idx);
            }
         }
         if (contentLength >= 0 && count < contentLength)
         {
            throw new EOFException("The download ended at " + count + " of " + contentLength
               + " bytes");
         }
         log("downloaded " + count + " bytes");
      }
      catch (Throwable t)
      {
         if (open)
         {
            synchronized (this)
            {
               readerError = t;
            }
            log("download failed: " + t);
            for (URLFillErrorListener l : errorListeners)
            {
               l.urlFillError(url, t);
            }
         }
      }
      finally
      {
         synchronized (this)
         {
            done = true;
            notifyAll();
         }
         fireBufferStatus(count, time, idx);
      }
   }

   private void readHeader(DataInputStream in) throws IOException, VCRException
   {
      if (in.readInt() != MAGIC)
      {
         throw new IOException("Not a recording: " + url);
      }
      int version = in.readInt();
      if (version != VERSION)
      {
         throw new VCRException("Recording version " + version + ", expected " + VERSION);
      }
      long total = in.readLong();
      for (int n = in.readInt(); n > 0; n--)
      {
         annotations.put(in.readUTF(), in.readUTF());
      }
      for (int n = in.readInt(); n > 0; n--)
      {
         index.add(new IndexEntry(in.readLong(), in.readUTF()));
      }
      synchronized (this)
      {
         totalTime = total;
         headerEnd = count;
         notifyAll();
      }
      log("header: " + annotations.size() + " annotations, " + index.size()
         + " index entries, " + headerEnd + " bytes");
   }

   private static VCREntry readEntry(DataInputStream in, long idx, long offset) throws IOException
   {
      long time = in.readLong();
      byte marker = in.readByte();
      if (marker != 0)
      {
         return new VCREntry(time, idx, offset, 9, marker);
      }
      short from = in.readShort();
      byte type = in.readByte();
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      return new VCREntry(time, idx, offset, 16 + payload.length,
         new MessageEvent(from, type, payload));
   }

   private void fireBufferStatus(long total, long time, long idx)
   {
      VCRBufferEvent e;
      synchronized (this)
      {
         e = new VCRBufferEvent(this, count, total, time, idx, totalTime);
      }
      for (VCRBufferListener l : bufferListeners)
      {
         l.bufferStatus(e);
      }
   }

   /**
    * An entry of the recording's index: a time and its title.
    */
   public static class IndexEntry
   {
      private final long time;
      private final String title;

      public IndexEntry(long time, String title)
      {
         this.time = time;
         this.title = title;
      }

      public long getTime()
      {
         return time;
      }

      public String getTitle()
      {
         return title;
      }
   }
}
