/*
 * Tests Conversion$ff19274a, an Avro Conversion whose methods are answered from a map of method
 * names to Clojure functions. The helper fn evaluates Clojure source into a function, and proxy
 * builds an instance whose map is set before any call. Each test checks one part of this: the
 * arguments an entry receives, how its result is cast, the Conversion or Object behaviour used
 * when an entry is absent, and a full Avro binary round trip through GenericData.
 */
package piotr_yuxuan.slava.duration.proxy$org.apache.avro;

import static org.junit.jupiter.api.Assertions.*;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentVector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.junit.jupiter.api.Test;

class ConversionProxyTest {
  private static final LogicalType TYPE = LogicalTypes.duration();
  /**
   * A 12-byte fixed schema carrying the duration logical type; tests pass FIXED and TYPE as the
   * schema and type arguments.
   */
  private static final Schema FIXED = TYPE.addToSchema(Schema.createFixed("duration", null, null, 12));

  /** A function made by Clojure from its source. */
  private static IFn fn(String source) {
    // Source is read into a form and passed to clojure.core/eval, so a fn form yields a compiled
    // function; the cast throws ClassCastException if the source evaluates to anything else.
    return (IFn)Clojure.var("clojure.core", "eval").invoke(Clojure.read(source));
  }

  /** The class with its map set from method names, each followed by its function's source. */
  private static Conversion$ff19274a proxy(String... namesAndSources) {
    // Arguments alternate name, source, so an odd count would index past the end at i + 1; entries
    // keeps that layout, which PersistentHashMap.create reads as key, value pairs.
    Object[] entries = new Object[namesAndSources.length];
    for (int i = 0; i < entries.length; i += 2) {
      entries[i] = namesAndSources[i];
      entries[i + 1] = fn(namesAndSources[i + 1]);
    }
    Conversion$ff19274a proxy = new Conversion$ff19274a();
    // The map must be set before any call; updating first throws, as a later test shows.
    proxy.__initClojureFnMappings(PersistentHashMap.create(entries));
    return proxy;
  }

  @Test
  void proxyInitUpdateAndMappingsDriveTheFunctionMap() {
    // init-proxy replaces the map built from the proxy body, so getConvertedType is not among the
    // expected keys, while update-proxy merges: getLogicalTypeName becomes "update" and toString
    // stays "kept".
    Object proxy = Clojure.var("clojure.core", "load-string").invoke("(ns piotr-yuxuan.slava.duration)"
        + "(doto (proxy [org.apache.avro.Conversion] [] (getConvertedType [] String))"
        + "  (init-proxy {\"getLogicalTypeName\" (fn [_] \"init\"), \"toString\" (fn [_] \"kept\")})"
        + "  (update-proxy {\"getLogicalTypeName\" (fn [_] \"update\")}))");
    assertSame(Conversion$ff19274a.class, proxy.getClass());
    assertEquals("update", ((Conversion$ff19274a)proxy).getLogicalTypeName());
    assertEquals("kept", proxy.toString());
    assertEquals(Set.of("getLogicalTypeName", "toString"),
        ((Map<?, ?>)Clojure.var("clojure.core", "proxy-mappings").invoke(proxy)).keySet());
  }

  @Test
  void fromCallsItsFunctionWithThisValueSchemaAndType() {
    Conversion$ff19274a proxy = proxy("fromInt", "(fn [this v s t] [this v s t])");
    // The function receives the instance first, then the value, schema and type; the returned
    // vector equals the List element by element.
    assertEquals(List.of(proxy, 7, FIXED, TYPE), proxy.fromInt(7, FIXED, TYPE));
  }

  @Test
  void toCastsItsFunctionsResultAndPassesNil() {
    // 21L doubled yields the Long 42, and nil comes back as a null Integer rather than throwing.
    Conversion$ff19274a proxy = proxy("toLong", "(fn [_ v _ _] (* 2 v))", "toInt", "(fn [_ _ _ _] nil)");
    assertEquals(42L, proxy.toLong(21L, FIXED, TYPE));
    assertNull(proxy.toInt(1, FIXED, TYPE));
  }

  @Test
  void describesItselfFromTheMap() {
    Conversion$ff19274a proxy = proxy("getLogicalTypeName", "(fn [_] \"duration\")",
        "getConvertedType", "(fn [_] clojure.lang.PersistentVector)",
        "getRecommendedSchema", "(fn [_] (org.apache.avro.Schema/createFixed \"duration\" nil nil 12))");
    assertEquals("duration", proxy.getLogicalTypeName());
    assertSame(PersistentVector.class, proxy.getConvertedType());
    assertEquals(Schema.createFixed("duration", null, null, 12), proxy.getRecommendedSchema());
  }

  @Test
  void adjustAndSetValueAnswersFromTheMap() {
    Conversion$ff19274a proxy = proxy("adjustAndSetValue", "(fn [_ var val] (str var \" = convert(\" val \");\"))");
    // Traced: var "this.d" and val "d" give "this.d = convert(d);".
    assertEquals("this.d = convert(d);", proxy.adjustAndSetValue("this.d", "d"));
  }

  @Test
  void objectMethodsComeFromTheMap() throws CloneNotSupportedException {
    Conversion$ff19274a proxy = proxy("toString", "(fn [_] \"months, days, millis\")",
        "equals", "(fn [_ o] (= :same o))", "hashCode", "(fn [_] 4294967297)", "clone", "(fn [_] :copy)");
    assertEquals("months, days, millis", proxy.toString());
    assertTrue(proxy.equals(Clojure.read(":same")));
    // False because the entry compares its argument with :same, not with the instance.
    assertFalse(proxy.equals(proxy));
    // 4294967297 is 2^32 + 1, and the expected hash of 1 is its low 32 bits.
    assertEquals(1, proxy.hashCode());
    assertEquals(Clojure.read(":copy"), proxy.clone());
  }

  @Test
  void servesAvroAsTheDurationConversion() throws IOException {
    Conversion$ff19274a proxy = proxy("getLogicalTypeName", "(fn [_] \"duration\")",
        "getConvertedType", "(fn [_] clojure.lang.PersistentVector)",
        "toFixed", "(fn [_ v schema _]"
            + " (let [b (.order (java.nio.ByteBuffer/allocate 12) java.nio.ByteOrder/LITTLE_ENDIAN)]"
            + "  (doseq [n v] (.putInt b (unchecked-int n)))"
            + "  (org.apache.avro.generic.GenericData$Fixed. schema (.array b))))",
        "fromFixed", "(fn [_ fixed _ _]"
            + " (let [b (.order (java.nio.ByteBuffer/wrap (.bytes fixed)) java.nio.ByteOrder/LITTLE_ENDIAN)]"
            + "  (vec (repeatedly 3 (fn [] (Integer/toUnsignedLong (.getInt b)))))))");
    GenericData data = new GenericData();
    // GenericData looks up conversions by logical type name and, when writing, by the datum's
    // class, which must match getConvertedType.
    data.addLogicalTypeConversion(proxy);
    Schema schema = SchemaBuilder.record("Trip").fields().name("took").type(FIXED).noDefault().endRecord();
    GenericRecord trip = new GenericData.Record(schema);
    trip.put("took", PersistentVector.create(1L, 2L, 4294967295L));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
    new GenericDatumWriter<GenericRecord>(schema, data).write(trip, encoder);
    encoder.flush();
    byte[] bytes = out.toByteArray();
    // A fixed field is written with no length prefix, so the record is exactly three little-endian
    // ints: 1, 2, then -1.
    assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1}, bytes);
    GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(schema, schema, data);
    assertEquals(trip, reader.read(null, DecoderFactory.get().binaryDecoder(bytes, null)));

    // Re-initialising with fromFixed removed sends the next read to Conversion's default, whose
    // message uses getLogicalTypeName.
    proxy.__initClojureFnMappings(proxy.__getClojureFnMappings().without("fromFixed"));
    assertEquals("fromFixed is not supported for duration", assertThrows(UnsupportedOperationException.class,
        () -> reader.read(null, DecoderFactory.get().binaryDecoder(bytes, null))).getMessage());
  }

  @Test
  void updateBeforeInitThrowsNullPointerException() {
    // With no map yet set, an update throws rather than creating one.
    assertThrows(NullPointerException.class,
        () -> new Conversion$ff19274a().__updateClojureFnMappings(PersistentHashMap.EMPTY));
  }

  @Test
  void abstractMethodsWithNoEntryThrowTheirName() {
    Conversion$ff19274a proxy = new Conversion$ff19274a();
    // With no map at all, each abstract method throws UnsupportedOperationException carrying its
    // own name.
    assertEquals("getLogicalTypeName",
        assertThrows(UnsupportedOperationException.class, proxy::getLogicalTypeName).getMessage());
    assertEquals("getConvertedType",
        assertThrows(UnsupportedOperationException.class, proxy::getConvertedType).getMessage());
  }

  @Test
  void resultsOfTheWrongKindThrow() {
    Conversion$ff19274a proxy = proxy("toFixed", "(fn [_ v _ _] v)", "equals", "(fn [_ _] nil)");
    // A String returned where GenericFixed is required fails the cast, and a nil from equals
    // cannot become a boolean.
    assertThrows(ClassCastException.class, () -> proxy.toFixed("not fixed", FIXED, TYPE));
    assertThrows(NullPointerException.class, () -> proxy.equals(proxy));
  }

  @Test
  void withNoEntryConversionAndObjectBodiesRun() {
    Conversion$ff19274a proxy = proxy("getLogicalTypeName", "(fn [_] \"duration\")");
    assertEquals("fromInt is not supported for duration",
        assertThrows(UnsupportedOperationException.class, () -> proxy.fromInt(1, FIXED, TYPE)).getMessage());
    assertEquals("toFixed is not supported for duration",
        assertThrows(UnsupportedOperationException.class, () -> proxy.toFixed("v", FIXED, TYPE)).getMessage());
    assertEquals("No recommended schema for duration",
        assertThrows(UnsupportedOperationException.class, proxy::getRecommendedSchema).getMessage());
    // Without entries, these fall back to Conversion's and Object's own bodies: a plain
    // assignment, a clone that throws, identity equality, the identity hash and the class@hash
    // form of toString.
    assertEquals("varName = valParamName;", proxy.adjustAndSetValue("varName", "valParamName"));
    assertThrows(CloneNotSupportedException.class, proxy::clone);
    assertTrue(proxy.equals(proxy));
    assertFalse(proxy.equals(new Conversion$ff19274a()));
    assertEquals(System.identityHashCode(proxy), proxy.hashCode());
    assertTrue(proxy.toString().startsWith(Conversion$ff19274a.class.getName() + "@"));
  }
}
