/*
 * Adapts Avro's Conversion so that each overridden method is resolved at call time from a map of
 * Clojure functions keyed by method name, falling back to the inherited behaviour when the key is
 * absent. The map is installed by __initClojureFnMappings, merged into by
 * __updateClojureFnMappings and read fresh on every call, so swapping it changes how an existing
 * instance behaves. Each mapped function receives this followed by the Java arguments, and its
 * result is cast to the declared return type. getLogicalTypeName and getConvertedType have no
 * fallback and throw when unmapped.
 */
package piotr_yuxuan.slava.duration.proxy$org.apache.avro;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

import org.apache.avro.Conversion;
import org.apache.avro.LogicalType;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.IndexedRecord;

/**
 * Implementing IProxy lets Clojure code read and replace the function map through the three
 * double-underscore methods instead of touching the field directly.
 */
public class Conversion$ff19274a extends Conversion implements IProxy {
   /**
    * Marked volatile so that a map installed or merged on one thread is seen by dispatching calls
    * on others; because the map is a persistent value, a reader sees either the old or the new map
    * whole, never a half-updated one.
    */
   private volatile IPersistentMap fnMap;

  /**
   * Replaces the whole map, discarding every earlier mapping; this must run before the update
   * method, which calls cons on the current map and would throw a NullPointerException if the
   * field were still null.
   */
  public void __initClojureFnMappings(IPersistentMap m) {
    fnMap = m;
  }

  public void __updateClojureFnMappings(IPersistentMap m) {
    // Conjoining a map onto a persistent map merges its entries, with incoming keys winning:
    // {"toLong" f} merged with {"toLong" g, "toInt" h} yields toLong→g and toInt→h. A new map is
    // stored and the previous one is left unchanged.
    fnMap = (IPersistentMap)fnMap.cons(m);
  }

  public IPersistentMap __getClojureFnMappings() {
    return fnMap;
  }

  public Object fromFixed(GenericFixed fixed, Schema schema, LogicalType type) {
    // Keys are plain method-name strings, so every overload of a name would share one function;
    // the lookup happens on each call rather than being cached.
    IFn fn = (IFn)RT.get(this.fnMap, "fromFixed");
    return fn != null?fn.invoke(this, fixed, schema, type):super.fromFixed(fixed, schema, type);
  }

  public ByteBuffer toBytes(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toBytes");
    // The cast checks the function's result here, so a function returning something that is not a
    // ByteBuffer fails with ClassCastException at this call rather than later inside Avro.
    return (ByteBuffer)(fn != null?fn.invoke(this, value, schema, type):super.toBytes(value, schema, type));
  }

  public GenericFixed toFixed(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toFixed");
    return (GenericFixed)(fn != null?fn.invoke(this, value, schema, type):super.toFixed(value, schema, type));
  }

  public Collection toArray(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toArray");
    return (Collection)(fn != null?fn.invoke(this, value, schema, type):super.toArray(value, schema, type));
  }

  public Object fromMap(Map map, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromMap");
    return fn != null?fn.invoke(this, map, schema, type):super.fromMap(map, schema, type);
  }

  public IndexedRecord toRecord(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toRecord");
    return (IndexedRecord)(fn != null?fn.invoke(this, value, schema, type):super.toRecord(value, schema, type));
  }

  public Object fromBoolean(Boolean value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromBoolean");
    return fn != null?fn.invoke(this, value, schema, type):super.fromBoolean(value, schema, type);
  }

  public Object fromFloat(Float value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromFloat");
    return fn != null?fn.invoke(this, value, schema, type):super.fromFloat(value, schema, type);
  }

  public Object fromInt(Integer value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromInt");
    return fn != null?fn.invoke(this, value, schema, type):super.fromInt(value, schema, type);
  }

  public String getLogicalTypeName() {
    IFn fn = (IFn)RT.get(this.fnMap, "getLogicalTypeName");
    if(fn != null) {
      // Zero-argument methods pass only this to the function.
      return (String)fn.invoke(this);
    } else {
      // Unlike the other methods there is no superclass call to fall back on, so these two must be
      // mapped before Avro asks for the logical type name or converted type.
      throw new UnsupportedOperationException("getLogicalTypeName");
    }
  }

  public int hashCode() {
    IFn fn = (IFn)RT.get(this.fnMap, "hashCode");
    // The function may return any Number and it is narrowed with intValue, so a Clojure long 5
    // becomes 5, while a value outside int range keeps only its low 32 bits.
    return fn != null?((Number)fn.invoke(this)).intValue():super.hashCode();
  }

  public GenericEnumSymbol toEnumSymbol(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toEnumSymbol");
    return (GenericEnumSymbol)(fn != null?fn.invoke(this, value, schema, type):super.toEnumSymbol(value, schema, type));
  }

  public Class getConvertedType() {
    IFn fn = (IFn)RT.get(this.fnMap, "getConvertedType");
    if(fn != null) {
      return (Class)fn.invoke(this);
    } else {
      throw new UnsupportedOperationException("getConvertedType");
    }
  }

  public Schema getRecommendedSchema() {
    IFn fn = (IFn)RT.get(this.fnMap, "getRecommendedSchema");
    return (Schema)(fn != null?fn.invoke(this):super.getRecommendedSchema());
  }

  public Object fromDouble(Double value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromDouble");
    return fn != null?fn.invoke(this, value, schema, type):super.fromDouble(value, schema, type);
  }

  public Boolean toBoolean(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toBoolean");
    return (Boolean)(fn != null?fn.invoke(this, value, schema, type):super.toBoolean(value, schema, type));
  }

  public Object clone() throws CloneNotSupportedException {
    IFn fn = (IFn)RT.get(this.fnMap, "clone");
    // A mapped clone function bypasses Object.clone entirely, so it never throws
    // CloneNotSupportedException unless the function itself does.
    return fn != null?fn.invoke(this):super.clone();
  }

  public Object fromArray(Collection collection, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromArray");
    return fn != null?fn.invoke(this, collection, schema, type):super.fromArray(collection, schema, type);
  }

  public Object fromLong(Long value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromLong");
    return fn != null?fn.invoke(this, value, schema, type):super.fromLong(value, schema, type);
  }

  public Map toMap(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toMap");
    return (Map)(fn != null?fn.invoke(this, value, schema, type):super.toMap(value, schema, type));
  }

  public Object fromBytes(ByteBuffer buffer, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromBytes");
    return fn != null?fn.invoke(this, buffer, schema, type):super.fromBytes(buffer, schema, type);
  }

  public String adjustAndSetValue(String varName, String valParamName) {
    IFn fn = (IFn)RT.get(this.fnMap, "adjustAndSetValue");
    // This is the only dispatched method with two arguments, so its function is invoked as (this,
    // varName, valParamName).
    return (String)(fn != null?fn.invoke(this, varName, valParamName):super.adjustAndSetValue(varName, valParamName));
  }

  public Object fromEnumSymbol(GenericEnumSymbol symbol, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromEnumSymbol");
    return fn != null?fn.invoke(this, symbol, schema, type):super.fromEnumSymbol(symbol, schema, type);
  }

  public Object fromRecord(IndexedRecord record, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromRecord");
    return fn != null?fn.invoke(this, record, schema, type):super.fromRecord(record, schema, type);
  }

  public CharSequence toCharSequence(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toCharSequence");
    return (CharSequence)(fn != null?fn.invoke(this, value, schema, type):super.toCharSequence(value, schema, type));
  }

  public Double toDouble(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toDouble");
    return (Double)(fn != null?fn.invoke(this, value, schema, type):super.toDouble(value, schema, type));
  }

  public String toString() {
    IFn fn = (IFn)RT.get(this.fnMap, "toString");
    // A mapped function must return a String or null; anything else fails the cast.
    return (String)(fn != null?fn.invoke(this):super.toString());
  }

  public Object fromCharSequence(CharSequence sequence, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "fromCharSequence");
    return fn != null?fn.invoke(this, sequence, schema, type):super.fromCharSequence(sequence, schema, type);
  }

  public Float toFloat(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toFloat");
    return (Float)(fn != null?fn.invoke(this, value, schema, type):super.toFloat(value, schema, type));
  }

  public Long toLong(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toLong");
    return (Long)(fn != null?fn.invoke(this, value, schema, type):super.toLong(value, schema, type));
  }

  public Integer toInt(Object value, Schema schema, LogicalType type) {
    IFn fn = (IFn)RT.get(this.fnMap, "toInt");
    return (Integer)(fn != null?fn.invoke(this, value, schema, type):super.toInt(value, schema, type));
  }

  public boolean equals(Object other) {
    IFn fn = (IFn)RT.get(this.fnMap, "equals");
    // The function's result is unboxed as Boolean: a nil result throws NullPointerException and
    // any other non-Boolean value, even a truthy one, throws ClassCastException, so equality
    // functions must return true or false exactly.
    return fn != null?((Boolean)fn.invoke(this, other)).booleanValue():super.equals(other);
  }
}
