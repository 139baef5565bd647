package src;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless device. The emulator loads the game through
 * its own MIDlet class loader, as it does in the window, so the game's objects are reached by
 * name. The canvas's own thread is stopped and frames are stepped one at a time.
 */
final class Emu {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   final MIDlet midlet;
   Object canvas;
   private final Graphics graphics;

   Emu() {
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "src.GameMidlet"});
      this.midlet = MIDletBridge.getCurrentMIDlet();
      this.graphics = Image.createImage(240, 320).getGraphics();
   }

   /** Waits for the current screen to be a class of the given name. */
   Object current(String name) throws InterruptedException {
      for (int i = 0; i < 300; ++i) {
         Displayable d = Display.getDisplay(this.midlet).getCurrent();
         if (d != null && d.getClass().getName().equals(name)) {
            return d;
         }
         Thread.sleep(10);
      }
      throw new AssertionError("no " + name + " on screen");
   }

   /** Answers the sound question and takes the game canvas with its thread stopped. */
   Emu game(int soundKey) throws Exception {
      call(this.current("src.MenuScreen"), "keyPressed", soundKey);
      this.canvas = this.current("src.GameCanvas");
      set(this.canvas, "running", false);
      Thread.sleep(200);
      return this;
   }

   /** One frame as the canvas thread runs it: update, then paint. */
   void frames(int count) {
      for (int i = 0; i < count; ++i) {
         call(this.canvas, "step");
         call(this.canvas, "paint", this.graphics);
      }
   }

   /** A key pressed and held for one frame, then released. */
   void tap(int key) {
      call(this.canvas, "keyPressed", key);
      this.frames(1);
      call(this.canvas, "keyReleased", key);
      this.frames(1);
   }

   void hold(int key, int frames) {
      call(this.canvas, "keyPressed", key);
      this.frames(frames);
      call(this.canvas, "keyReleased", key);
   }

   Object get(String path) {
      return get(this.canvas, path);
   }

   int num(String path) {
      return ((Number)this.get(path)).intValue();
   }

   /** Follows a dotted path of fields; a number step indexes an array. */
   static Object get(Object o, String path) {
      for (String name : path.split("\\.")) {
         if (Character.isDigit(name.charAt(0))) {
            o = java.lang.reflect.Array.get(o, Integer.parseInt(name));
         } else {
            try {
               o = field(o.getClass(), name).get(o);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }
         }
      }
      return o;
   }

   static void set(Object o, String name, Object value) {
      try {
         Field f = field(o.getClass(), name);
         if (f.getType() == byte.class) {
            f.setByte(o, ((Number)value).byteValue());
         } else if (f.getType() == short.class) {
            f.setShort(o, ((Number)value).shortValue());
         } else {
            f.set(o, value);
         }
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(Class<?> c, String name) {
      for (; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
         }
      }
      throw new AssertionError("no field " + name);
   }

   /** Calls a method by name and argument count; numbers are narrowed to the parameter types. */
   static Object call(Object o, String name, Object... args) {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               Class<?>[] types = m.getParameterTypes();
               Object[] values = new Object[args.length];
               for (int i = 0; i < args.length; ++i) {
                  values[i] = types[i] == byte.class ? (Object)((Number)args[i]).byteValue()
                        : types[i] == short.class ? (Object)((Number)args[i]).shortValue() : args[i];
               }
               m.setAccessible(true);
               try {
                  return m.invoke(o, values);
               } catch (java.lang.reflect.InvocationTargetException e) {
                  throw new RuntimeException(e.getCause());
               } catch (IllegalAccessException e) {
                  throw new RuntimeException(e);
               }
            }
         }
      }
      throw new AssertionError("no method " + name);
   }
}
