package com.sytenia.background.fitness

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FakeDataSourceSerializer : KSerializer<DataSource> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DataSource", PrimitiveKind.STRING)

    /**
     * The encoded string is read and dropped. Every decoded sample gets the same raw step-count
     * DataSource, so both source fields change across a round trip.
     */
    override fun deserialize(decoder: Decoder): DataSource {
        decoder.decodeString()
        return DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_RAW)
            .build()
    }

    override fun serialize(encoder: Encoder, value: DataSource) {
        encoder.encodeString(value.toString())
    }
}
