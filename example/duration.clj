;; The class put to work as Avro's duration conversion: Clojure functions installed with init-proxy
;; turn a Duration record into Avro's 12-byte duration fixed and back, while a record holding one
;; is written to bytes and read back.
(ns duration
  (:require [clojure.string :as string])
  (:import (java.io ByteArrayOutputStream)
           (java.nio ByteBuffer ByteOrder)
           (org.apache.avro Schema$Parser)
           (org.apache.avro.generic GenericData GenericData$Fixed GenericData$Record
                                    GenericDatumReader GenericDatumWriter GenericFixed)
           (org.apache.avro.io DecoderFactory EncoderFactory)))

(defrecord Duration [months days millis])

(defn- little-endian [^bytes bytes]
  (.order (ByteBuffer/wrap bytes) ByteOrder/LITTLE_ENDIAN))

(def conversion
  (init-proxy
    (new piotr_yuxuan.slava.duration.proxy$org.apache.avro.Conversion$ff19274a)
    {"getLogicalTypeName" (fn [_] "duration")
     "getConvertedType" (fn [_] Duration)
     ;; Months, days and milliseconds as three little-endian unsigned 32-bit ints.
     "toFixed" (fn [_ {:keys [months days millis]} schema _]
                 (let [bytes (byte-array 12)
                       buffer (little-endian bytes)]
                   (doseq [n [months days millis]] (.putInt buffer (unchecked-int n)))
                   (GenericData$Fixed. schema bytes)))
     "fromFixed" (fn [_ ^GenericFixed fixed _ _]
                   (let [buffer (little-endian (.bytes fixed))
                         next-int #(Integer/toUnsignedLong (.getInt buffer))]
                     (->Duration (next-int) (next-int) (next-int))))}))

(def schema
  (.parse (Schema$Parser.)
          (str "{\"type\": \"record\", \"name\": \"Trip\", \"fields\": [{\"name\": \"took\", \"type\":"
               " {\"type\": \"fixed\", \"name\": \"duration\", \"size\": 12, \"logicalType\": \"duration\"}}]}")))

(let [data (doto (GenericData.) (.addLogicalTypeConversion conversion))
      took (->Duration 14 3 5400000)
      out (ByteArrayOutputStream.)
      encoder (.binaryEncoder (EncoderFactory/get) out nil)]
  (.write (GenericDatumWriter. schema data) (doto (GenericData$Record. schema) (.put "took" took)) encoder)
  (.flush encoder)
  (let [bytes (.toByteArray out)
        read-back (.get (.read (GenericDatumReader. schema schema data) nil
                               (.binaryDecoder (DecoderFactory/get) bytes nil))
                        "took")]
    (println "written:  " (string/join " " (map #(format "%02x" %) bytes)))
    (println "read back:" (pr-str read-back))
    (println "equal to the one written:" (= took read-back))))
