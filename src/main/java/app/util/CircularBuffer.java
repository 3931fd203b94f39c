package app.util;

import exceptions.BufferSizeException;

/**
 * @param <T> Type
 */

public class CircularBuffer<T> {

  /**
   * Fixed-size ring: once full, each add overwrites the oldest item.
   */
  private Object [] items;
  private int size;
  /**
   * head is next available position
   */
  private int head;
  /**
   * Set when head first wraps to 0 and never cleared.
   */
  private boolean full = false;

  /**
   * @param size Size of this array
   */
  public CircularBuffer (int size) throws BufferSizeException {
    if (size < 1) throw new BufferSizeException ("Size of a circular array must be greater than 0");
    this.size = size;
    this.items = new Object [size];
    head = 0;
  }

  /**
   * Retrieves an object at specified index.
   * 
   * @param index
   *          Index to retrieve
   * @return Object at specified index
   */
  public T get (int index) {
    // Index 0 is the oldest item. Before the buffer fills, indexes from count() to size-1 return
    // null.
    if (index >= size) {
      throw new ArrayIndexOutOfBoundsException (
          "Index is greater than the array size");
    }
    return (T) items [toItemIndex (index)];
  }

  /**
   * @return Items in this array as an ordinary array
   */
  public synchronized Object [] toArray () {
    Object [] ret = new Object [count ()];
    for (int i = 0; i < ret.length; i++)
      ret [i] = get (i);
    return ret;
  }

  /**
   * Number of items in this array currently
   * 
   * @return See above
   */
  public int count () {
    if (full) {
      return size;
    } else {
      return head;
    }
  }

  /**
   * Translates index as specified into the references array.
   * 
   * @param index
   *          Index
   * @return Index of the reference in the array.
   */
  private int toItemIndex (int index) {
    if (!full) {

      return index;

    } else {

      // When full, head is the oldest slot: size 5, head 3, index 3 maps to 3+3-5 = 1.
      if ((head + index) < size) {
        return head + index;
      } else {
        return head + index - size;
      }

    }
  }

  /**
   * Stores a Object in the internal array.
   * 
   * @param something
   *          Object to be stored.
   */
  public synchronized void add (T something) {

    items [head] = something;
    head++;
    if (head >= size) {
      head = 0;
      full = true;
    }

  }

}
