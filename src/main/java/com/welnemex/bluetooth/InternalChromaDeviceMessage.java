package com.welnemex.bluetooth;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InternalChromaDeviceMessage {
    private static final Descriptors.Descriptor internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_ChromaDeviceProto_ChromaDevice_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_ChromaDeviceProto_ChromaDevice_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    private static final String[] descriptorData = {"\n\u0019chroma_device_proto.proto\u0012\u0011ChromaDeviceProto\"\u00d6\u0004\n\fChromaDevice\u0012\u000e\n\u0006serial\u0018\u0001 \u0001(\t\u0012\u0014\n\fchroma_model\u0018\u0002 \u0001(\t\u0012\u0012\n\nupdated_at\u0018\u0003 \u0001(\u0005\u0012G\n\fcalibrations\u0018\u0005 \u0003(\u000b21.ChromaDeviceProto.ChromaDevice.ChromaCalibration\u001a\u0091\u0001\n\u0010AdjustmentMethod\u0012\u001e\n\u0016adjustment_method_data\u0018\u0001 \u0001(\t\u0012\u001e\n\u0016adjustment_method_type\u0018\u0002 \u0001(\t\u0012\u001d\n\u0015physical_texture_type\u0018\u0003 \u0001(\t\u0012\u0010\n\bpriority\u0018\u0004 \u0001(\u0005\u0012\f\n\u0004desc\u0018\u0005 \u0001(\t\u001aq\n\u000bChromaBatch\u0012\u0014\n\fbatch_number\u0018\u0001 \u0001(\u0005\u0012L\n\u0012adjustment_methods\u0018\u0002 \u0003(\u000b20.ChromaDeviceProto.ChromaDevice.AdjustmentMethod\u001a\u00bb\u0001\n\u0011ChromaCalibration\u0012\u0011\n\tdata_json\u0018\u0001 \u0001(\t\u0012\u0010\n\bpriority\u0018\u0002 \u0001(\u0005\u0012\u001a\n\u0012cal_color_set_name\u0018\u0003 \u0001(\t\u0012)\n!cal_color_set_reference_data_json\u0018\u0004 \u0001(\t\u0012:\n\u0005batch\u0018\u0005 \u0001(\u000b2+.ChromaDeviceProto.ChromaDevice.ChromaBatchBB\n#com.variable.framework.chroma.protoB\u001bInternalChromaDeviceMessage"};

    public interface ChromaDeviceOrBuilder extends MessageOrBuilder {
        ChromaDevice.ChromaCalibration getCalibrations(int i);

        int getCalibrationsCount();

        List<ChromaDevice.ChromaCalibration> getCalibrationsList();

        ChromaDevice.ChromaCalibrationOrBuilder getCalibrationsOrBuilder(int i);

        List<? extends ChromaDevice.ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList();

        String getChromaModel();

        ByteString getChromaModelBytes();

        String getSerial();

        ByteString getSerialBytes();

        int getUpdatedAt();

        boolean hasChromaModel();

        boolean hasSerial();

        boolean hasUpdatedAt();
    }

    static {
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new DescriptorAssigner();
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        internal_static_ChromaDeviceProto_ChromaDevice_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_ChromaDeviceProto_ChromaDevice_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_ChromaDeviceProto_ChromaDevice_descriptor, new String[]{"Serial", "ChromaModel", "UpdatedAt", "Calibrations"});
        internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor = internal_static_ChromaDeviceProto_ChromaDevice_descriptor.getNestedTypes().get(0);
        internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor, new String[]{"AdjustmentMethodData", "AdjustmentMethodType", "PhysicalTextureType", "Priority", "Desc"});
        internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor = internal_static_ChromaDeviceProto_ChromaDevice_descriptor.getNestedTypes().get(1);
        internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor, new String[]{"BatchNumber", "AdjustmentMethods"});
        internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor = internal_static_ChromaDeviceProto_ChromaDevice_descriptor.getNestedTypes().get(2);
        internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor, new String[]{"DataJson", "Priority", "CalColorSetName", "CalColorSetReferenceDataJson", "Batch"});
    }

    private InternalChromaDeviceMessage() {
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
        DescriptorAssigner() {
        }

        public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
            InternalChromaDeviceMessage.descriptor = root;
            return null;
        }
    }

    public static final class ChromaDevice extends GeneratedMessage implements ChromaDeviceOrBuilder {
        public static final int CALIBRATIONS_FIELD_NUMBER = 5;
        public static final int CHROMA_MODEL_FIELD_NUMBER = 2;
        public static final int SERIAL_FIELD_NUMBER = 1;
        public static final int UPDATED_AT_FIELD_NUMBER = 3;
        public static Parser<ChromaDevice> PARSER = new AbstractParser<ChromaDevice>() {
            public ChromaDevice parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ChromaDevice(input, extensionRegistry);
            }
        };
        private static final ChromaDevice defaultInstance = new ChromaDevice(true);
        private static final long serialVersionUID = 0;
        private int bitField0_;
        private List<ChromaCalibration> calibrations_;
        private Object chromaModel_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize;
        private Object serial_;
        private int updatedAt_;
        private final UnknownFieldSet unknownFields;

        public static final class AdjustmentMethod extends GeneratedMessage implements AdjustmentMethodOrBuilder {
            public static final int ADJUSTMENT_METHOD_DATA_FIELD_NUMBER = 1;
            public static final int ADJUSTMENT_METHOD_TYPE_FIELD_NUMBER = 2;
            public static final int DESC_FIELD_NUMBER = 5;
            public static final int PHYSICAL_TEXTURE_TYPE_FIELD_NUMBER = 3;
            public static final int PRIORITY_FIELD_NUMBER = 4;
            public static Parser<AdjustmentMethod> PARSER = new AbstractParser<AdjustmentMethod>() {
                public AdjustmentMethod parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new AdjustmentMethod(input, extensionRegistry);
                }
            };
            private static final AdjustmentMethod defaultInstance = new AdjustmentMethod(true);
            private static final long serialVersionUID = 0;
            private Object adjustmentMethodData_;
            private Object adjustmentMethodType_;
            private int bitField0_;
            private Object desc_;
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize;
            private Object physicalTextureType_;
            private int priority_;
            private final UnknownFieldSet unknownFields;

            public static final class Builder extends GeneratedMessage.Builder<Builder> implements AdjustmentMethodOrBuilder {
                private Object adjustmentMethodData_;
                private Object adjustmentMethodType_;
                private int bitField0_;
                private Object desc_;
                private Object physicalTextureType_;
                private int priority_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor;
                }

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_fieldAccessorTable.ensureFieldAccessorsInitialized(AdjustmentMethod.class, Builder.class);
                }

                private Builder() {
                    this.adjustmentMethodData_ = "";
                    this.adjustmentMethodType_ = "";
                    this.physicalTextureType_ = "";
                    this.desc_ = "";
                    maybeForceBuilderInitialization();
                }

                private Builder(GeneratedMessage.BuilderParent parent) {
                    super(parent);
                    this.adjustmentMethodData_ = "";
                    this.adjustmentMethodType_ = "";
                    this.physicalTextureType_ = "";
                    this.desc_ = "";
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    boolean useFieldBuilders = GeneratedMessage.alwaysUseFieldBuilders;
                }

                private static Builder create() {
                    return new Builder();
                }

                public Builder clear() {
                    super.clear();
                    this.adjustmentMethodData_ = "";
                    this.bitField0_ &= -2;
                    this.adjustmentMethodType_ = "";
                    this.bitField0_ &= -3;
                    this.physicalTextureType_ = "";
                    this.bitField0_ &= -5;
                    this.priority_ = 0;
                    this.bitField0_ &= -9;
                    this.desc_ = "";
                    this.bitField0_ &= -17;
                    return this;
                }

                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor;
                }

                public AdjustmentMethod getDefaultInstanceForType() {
                    return AdjustmentMethod.getDefaultInstance();
                }

                public AdjustmentMethod build() {
                    AdjustmentMethod result = buildPartial();
                    if (result.isInitialized()) {
                        return result;
                    }
                    throw newUninitializedMessageException(result);
                }

                public AdjustmentMethod buildPartial() {
                    AdjustmentMethod result = new AdjustmentMethod(this);
                    int from_bitField0_ = this.bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 1) == 1) {
                        to_bitField0_ = 0 | 1;
                    }
                    result.adjustmentMethodData_ = this.adjustmentMethodData_;
                    if ((from_bitField0_ & 2) == 2) {
                        to_bitField0_ |= 2;
                    }
                    result.adjustmentMethodType_ = this.adjustmentMethodType_;
                    if ((from_bitField0_ & 4) == 4) {
                        to_bitField0_ |= 4;
                    }
                    result.physicalTextureType_ = this.physicalTextureType_;
                    if ((from_bitField0_ & 8) == 8) {
                        to_bitField0_ |= 8;
                    }
                    result.priority_ = this.priority_;
                    if ((from_bitField0_ & 16) == 16) {
                        to_bitField0_ |= 16;
                    }
                    result.desc_ = this.desc_;
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof AdjustmentMethod) {
                        return mergeFrom((AdjustmentMethod) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public Builder mergeFrom(AdjustmentMethod other) {
                    if (other == AdjustmentMethod.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasAdjustmentMethodData()) {
                        this.bitField0_ |= 1;
                        this.adjustmentMethodData_ = other.adjustmentMethodData_;
                        onChanged();
                    }
                    if (other.hasAdjustmentMethodType()) {
                        this.bitField0_ |= 2;
                        this.adjustmentMethodType_ = other.adjustmentMethodType_;
                        onChanged();
                    }
                    if (other.hasPhysicalTextureType()) {
                        this.bitField0_ |= 4;
                        this.physicalTextureType_ = other.physicalTextureType_;
                        onChanged();
                    }
                    if (other.hasPriority()) {
                        setPriority(other.getPriority());
                    }
                    if (other.hasDesc()) {
                        this.bitField0_ |= 16;
                        this.desc_ = other.desc_;
                        onChanged();
                    }
                    mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                public final boolean isInitialized() {
                    return true;
                }

                public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    AdjustmentMethod parsedMessage = null;
                    try {
                        parsedMessage = AdjustmentMethod.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // keep whatever was read before the failure
                        parsedMessage = (AdjustmentMethod) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasAdjustmentMethodData() {
                    return (this.bitField0_ & 1) == 1;
                }

                public String getAdjustmentMethodData() {
                    Object ref = this.adjustmentMethodData_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.adjustmentMethodData_ = s;
                    return s;
                }

                public ByteString getAdjustmentMethodDataBytes() {
                    Object ref = this.adjustmentMethodData_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.adjustmentMethodData_ = b;
                    return b;
                }

                public Builder setAdjustmentMethodData(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 1;
                    this.adjustmentMethodData_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearAdjustmentMethodData() {
                    this.bitField0_ &= -2;
                    this.adjustmentMethodData_ = AdjustmentMethod.getDefaultInstance().getAdjustmentMethodData();
                    onChanged();
                    return this;
                }

                public Builder setAdjustmentMethodDataBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 1;
                    this.adjustmentMethodData_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasAdjustmentMethodType() {
                    return (this.bitField0_ & 2) == 2;
                }

                public String getAdjustmentMethodType() {
                    Object ref = this.adjustmentMethodType_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.adjustmentMethodType_ = s;
                    return s;
                }

                public ByteString getAdjustmentMethodTypeBytes() {
                    Object ref = this.adjustmentMethodType_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.adjustmentMethodType_ = b;
                    return b;
                }

                public Builder setAdjustmentMethodType(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 2;
                    this.adjustmentMethodType_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearAdjustmentMethodType() {
                    this.bitField0_ &= -3;
                    this.adjustmentMethodType_ = AdjustmentMethod.getDefaultInstance().getAdjustmentMethodType();
                    onChanged();
                    return this;
                }

                public Builder setAdjustmentMethodTypeBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 2;
                    this.adjustmentMethodType_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasPhysicalTextureType() {
                    return (this.bitField0_ & 4) == 4;
                }

                public String getPhysicalTextureType() {
                    Object ref = this.physicalTextureType_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.physicalTextureType_ = s;
                    return s;
                }

                public ByteString getPhysicalTextureTypeBytes() {
                    Object ref = this.physicalTextureType_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.physicalTextureType_ = b;
                    return b;
                }

                public Builder setPhysicalTextureType(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 4;
                    this.physicalTextureType_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearPhysicalTextureType() {
                    this.bitField0_ &= -5;
                    this.physicalTextureType_ = AdjustmentMethod.getDefaultInstance().getPhysicalTextureType();
                    onChanged();
                    return this;
                }

                public Builder setPhysicalTextureTypeBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 4;
                    this.physicalTextureType_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasPriority() {
                    return (this.bitField0_ & 8) == 8;
                }

                public int getPriority() {
                    return this.priority_;
                }

                public Builder setPriority(int value) {
                    this.bitField0_ |= 8;
                    this.priority_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearPriority() {
                    this.bitField0_ &= -9;
                    this.priority_ = 0;
                    onChanged();
                    return this;
                }

                public boolean hasDesc() {
                    return (this.bitField0_ & 16) == 16;
                }

                public String getDesc() {
                    Object ref = this.desc_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.desc_ = s;
                    return s;
                }

                public ByteString getDescBytes() {
                    Object ref = this.desc_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.desc_ = b;
                    return b;
                }

                public Builder setDesc(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 16;
                    this.desc_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearDesc() {
                    this.bitField0_ &= -17;
                    this.desc_ = AdjustmentMethod.getDefaultInstance().getDesc();
                    onChanged();
                    return this;
                }

                public Builder setDescBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 16;
                    this.desc_ = value;
                    onChanged();
                    return this;
                }
            }

            static {
                defaultInstance.initFields();
            }

            private AdjustmentMethod(GeneratedMessage.Builder<?> builder) {
                super(builder);
                this.memoizedSerializedSize = -1;
                this.unknownFields = builder.getUnknownFields();
            }

            private AdjustmentMethod(boolean noInit) {
                this.memoizedSerializedSize = -1;
                this.unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static AdjustmentMethod getDefaultInstance() {
                return defaultInstance;
            }

            public AdjustmentMethod getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private AdjustmentMethod(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this.memoizedSerializedSize = -1;
                initFields();
                UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            this.bitField0_ |= 1;
                            this.adjustmentMethodData_ = input.readBytes();
                        } else if (tag == 18) {
                            this.bitField0_ |= 2;
                            this.adjustmentMethodType_ = input.readBytes();
                        } else if (tag == 26) {
                            this.bitField0_ |= 4;
                            this.physicalTextureType_ = input.readBytes();
                        } else if (tag == 32) {
                            this.bitField0_ |= 8;
                            this.priority_ = input.readInt32();
                        } else if (tag == 42) {
                            this.bitField0_ |= 16;
                            this.desc_ = input.readBytes();
                        } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_AdjustmentMethod_fieldAccessorTable.ensureFieldAccessorsInitialized(AdjustmentMethod.class, Builder.class);
            }

            public Parser<AdjustmentMethod> getParserForType() {
                return PARSER;
            }

            public boolean hasAdjustmentMethodData() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getAdjustmentMethodData() {
                Object ref = this.adjustmentMethodData_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.adjustmentMethodData_ = s;
                return s;
            }

            public ByteString getAdjustmentMethodDataBytes() {
                Object ref = this.adjustmentMethodData_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.adjustmentMethodData_ = b;
                return b;
            }

            public boolean hasAdjustmentMethodType() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getAdjustmentMethodType() {
                Object ref = this.adjustmentMethodType_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.adjustmentMethodType_ = s;
                return s;
            }

            public ByteString getAdjustmentMethodTypeBytes() {
                Object ref = this.adjustmentMethodType_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.adjustmentMethodType_ = b;
                return b;
            }

            public boolean hasPhysicalTextureType() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getPhysicalTextureType() {
                Object ref = this.physicalTextureType_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.physicalTextureType_ = s;
                return s;
            }

            public ByteString getPhysicalTextureTypeBytes() {
                Object ref = this.physicalTextureType_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.physicalTextureType_ = b;
                return b;
            }

            public boolean hasPriority() {
                return (this.bitField0_ & 8) == 8;
            }

            public int getPriority() {
                return this.priority_;
            }

            public boolean hasDesc() {
                return (this.bitField0_ & 16) == 16;
            }

            public String getDesc() {
                Object ref = this.desc_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.desc_ = s;
                return s;
            }

            public ByteString getDescBytes() {
                Object ref = this.desc_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.desc_ = b;
                return b;
            }

            private void initFields() {
                this.adjustmentMethodData_ = "";
                this.adjustmentMethodType_ = "";
                this.physicalTextureType_ = "";
                this.priority_ = 0;
                this.desc_ = "";
            }

            public final boolean isInitialized() {
                int isInitialized = this.memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }
                this.memoizedIsInitialized = 1;
                return true;
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((this.bitField0_ & 1) == 1) {
                    output.writeBytes(1, getAdjustmentMethodDataBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    output.writeBytes(2, getAdjustmentMethodTypeBytes());
                }
                if ((this.bitField0_ & 4) == 4) {
                    output.writeBytes(3, getPhysicalTextureTypeBytes());
                }
                if ((this.bitField0_ & 8) == 8) {
                    output.writeInt32(4, this.priority_);
                }
                if ((this.bitField0_ & 16) == 16) {
                    output.writeBytes(5, getDescBytes());
                }
                getUnknownFields().writeTo(output);
            }

            public int getSerializedSize() {
                int memoized = this.memoizedSerializedSize;
                if (memoized != -1) {
                    return memoized;
                }
                int size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size = 0 + CodedOutputStream.computeBytesSize(1, getAdjustmentMethodDataBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeBytesSize(2, getAdjustmentMethodTypeBytes());
                }
                if ((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeBytesSize(3, getPhysicalTextureTypeBytes());
                }
                if ((this.bitField0_ & 8) == 8) {
                    size += CodedOutputStream.computeInt32Size(4, this.priority_);
                }
                if ((this.bitField0_ & 16) == 16) {
                    size += CodedOutputStream.computeBytesSize(5, getDescBytes());
                }
                int total = size + getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = total;
                return total;
            }

            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static AdjustmentMethod parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static AdjustmentMethod parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static AdjustmentMethod parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(InputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static AdjustmentMethod parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static AdjustmentMethod parseDelimitedFrom(InputStream input) throws IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static AdjustmentMethod parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static AdjustmentMethod parseFrom(CodedInputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static AdjustmentMethod parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder(AdjustmentMethod prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
                return new Builder(parent);
            }
        }

        public interface AdjustmentMethodOrBuilder extends MessageOrBuilder {
            String getAdjustmentMethodData();

            ByteString getAdjustmentMethodDataBytes();

            String getAdjustmentMethodType();

            ByteString getAdjustmentMethodTypeBytes();

            String getDesc();

            ByteString getDescBytes();

            String getPhysicalTextureType();

            ByteString getPhysicalTextureTypeBytes();

            int getPriority();

            boolean hasAdjustmentMethodData();

            boolean hasAdjustmentMethodType();

            boolean hasDesc();

            boolean hasPhysicalTextureType();

            boolean hasPriority();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ChromaDeviceOrBuilder {
            private int bitField0_;
            private RepeatedFieldBuilder<ChromaCalibration, ChromaCalibration.Builder, ChromaCalibrationOrBuilder> calibrationsBuilder_;
            private List<ChromaCalibration> calibrations_;
            private Object chromaModel_;
            private Object serial_;
            private int updatedAt_;

            public static final Descriptors.Descriptor getDescriptor() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaDevice.class, Builder.class);
            }

            private Builder() {
                this.serial_ = "";
                this.chromaModel_ = "";
                this.calibrations_ = Collections.emptyList();
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.serial_ = "";
                this.chromaModel_ = "";
                this.calibrations_ = Collections.emptyList();
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                    getCalibrationsFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.serial_ = "";
                this.bitField0_ &= -2;
                this.chromaModel_ = "";
                this.bitField0_ &= -3;
                this.updatedAt_ = 0;
                this.bitField0_ &= -5;
                if (this.calibrationsBuilder_ == null) {
                    this.calibrations_ = Collections.emptyList();
                    this.bitField0_ &= -9;
                } else {
                    this.calibrationsBuilder_.clear();
                }
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_descriptor;
            }

            public ChromaDevice getDefaultInstanceForType() {
                return ChromaDevice.getDefaultInstance();
            }

            public ChromaDevice build() {
                ChromaDevice result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public ChromaDevice buildPartial() {
                ChromaDevice result = new ChromaDevice(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ = 0 | 1;
                }
                result.serial_ = this.serial_;
                if ((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.chromaModel_ = this.chromaModel_;
                if ((from_bitField0_ & 4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.updatedAt_ = this.updatedAt_;
                if (this.calibrationsBuilder_ == null) {
                    if ((this.bitField0_ & 8) == 8) {
                        this.calibrations_ = Collections.unmodifiableList(this.calibrations_);
                        this.bitField0_ &= -9;
                    }
                    result.calibrations_ = this.calibrations_;
                } else {
                    result.calibrations_ = this.calibrationsBuilder_.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ChromaDevice) {
                    return mergeFrom((ChromaDevice) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ChromaDevice other) {
                if (other == ChromaDevice.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSerial()) {
                    this.bitField0_ |= 1;
                    this.serial_ = other.serial_;
                    onChanged();
                }
                if (other.hasChromaModel()) {
                    this.bitField0_ |= 2;
                    this.chromaModel_ = other.chromaModel_;
                    onChanged();
                }
                if (other.hasUpdatedAt()) {
                    setUpdatedAt(other.getUpdatedAt());
                }
                if (this.calibrationsBuilder_ == null) {
                    if (!other.calibrations_.isEmpty()) {
                        if (this.calibrations_.isEmpty()) {
                            this.calibrations_ = other.calibrations_;
                            this.bitField0_ &= -9;
                        } else {
                            ensureCalibrationsIsMutable();
                            this.calibrations_.addAll(other.calibrations_);
                        }
                        onChanged();
                    }
                } else if (!other.calibrations_.isEmpty()) {
                    if (this.calibrationsBuilder_.isEmpty()) {
                        this.calibrationsBuilder_.dispose();
                        this.calibrationsBuilder_ = null;
                        this.calibrations_ = other.calibrations_;
                        this.bitField0_ &= -9;
                        this.calibrationsBuilder_ = GeneratedMessage.alwaysUseFieldBuilders ? getCalibrationsFieldBuilder() : null;
                    } else {
                        this.calibrationsBuilder_.addAllMessages(other.calibrations_);
                    }
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ChromaDevice parsedMessage = null;
                try {
                    parsedMessage = ChromaDevice.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // keep whatever was read before the failure
                    parsedMessage = (ChromaDevice) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasSerial() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getSerial() {
                Object ref = this.serial_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.serial_ = s;
                return s;
            }

            public ByteString getSerialBytes() {
                Object ref = this.serial_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.serial_ = b;
                return b;
            }

            public Builder setSerial(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.serial_ = value;
                onChanged();
                return this;
            }

            public Builder clearSerial() {
                this.bitField0_ &= -2;
                this.serial_ = ChromaDevice.getDefaultInstance().getSerial();
                onChanged();
                return this;
            }

            public Builder setSerialBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.serial_ = value;
                onChanged();
                return this;
            }

            public boolean hasChromaModel() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getChromaModel() {
                Object ref = this.chromaModel_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.chromaModel_ = s;
                return s;
            }

            public ByteString getChromaModelBytes() {
                Object ref = this.chromaModel_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.chromaModel_ = b;
                return b;
            }

            public Builder setChromaModel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.chromaModel_ = value;
                onChanged();
                return this;
            }

            public Builder clearChromaModel() {
                this.bitField0_ &= -3;
                this.chromaModel_ = ChromaDevice.getDefaultInstance().getChromaModel();
                onChanged();
                return this;
            }

            public Builder setChromaModelBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.chromaModel_ = value;
                onChanged();
                return this;
            }

            public boolean hasUpdatedAt() {
                return (this.bitField0_ & 4) == 4;
            }

            public int getUpdatedAt() {
                return this.updatedAt_;
            }

            public Builder setUpdatedAt(int value) {
                this.bitField0_ |= 4;
                this.updatedAt_ = value;
                onChanged();
                return this;
            }

            public Builder clearUpdatedAt() {
                this.bitField0_ &= -5;
                this.updatedAt_ = 0;
                onChanged();
                return this;
            }

            private void ensureCalibrationsIsMutable() {
                if ((this.bitField0_ & 8) != 8) {
                    this.calibrations_ = new ArrayList<>(this.calibrations_);
                    this.bitField0_ |= 8;
                }
            }

            public List<ChromaCalibration> getCalibrationsList() {
                if (this.calibrationsBuilder_ == null) {
                    return Collections.unmodifiableList(this.calibrations_);
                }
                return this.calibrationsBuilder_.getMessageList();
            }

            public int getCalibrationsCount() {
                if (this.calibrationsBuilder_ == null) {
                    return this.calibrations_.size();
                }
                return this.calibrationsBuilder_.getCount();
            }

            public ChromaCalibration getCalibrations(int index) {
                if (this.calibrationsBuilder_ == null) {
                    return this.calibrations_.get(index);
                }
                return this.calibrationsBuilder_.getMessage(index);
            }

            public Builder setCalibrations(int index, ChromaCalibration value) {
                if (this.calibrationsBuilder_ != null) {
                    this.calibrationsBuilder_.setMessage(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.set(index, value);
                    onChanged();
                }
                return this;
            }

            public Builder setCalibrations(int index, ChromaCalibration.Builder builderForValue) {
                if (this.calibrationsBuilder_ == null) {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    this.calibrationsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addCalibrations(ChromaCalibration value) {
                if (this.calibrationsBuilder_ != null) {
                    this.calibrationsBuilder_.addMessage(value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.add(value);
                    onChanged();
                }
                return this;
            }

            public Builder addCalibrations(int index, ChromaCalibration value) {
                if (this.calibrationsBuilder_ != null) {
                    this.calibrationsBuilder_.addMessage(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.add(index, value);
                    onChanged();
                }
                return this;
            }

            public Builder addCalibrations(ChromaCalibration.Builder builderForValue) {
                if (this.calibrationsBuilder_ == null) {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.add(builderForValue.build());
                    onChanged();
                } else {
                    this.calibrationsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addCalibrations(int index, ChromaCalibration.Builder builderForValue) {
                if (this.calibrationsBuilder_ == null) {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    this.calibrationsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAllCalibrations(Iterable<? extends ChromaCalibration> values) {
                if (this.calibrationsBuilder_ == null) {
                    ensureCalibrationsIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.calibrations_);
                    onChanged();
                } else {
                    this.calibrationsBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Builder clearCalibrations() {
                if (this.calibrationsBuilder_ == null) {
                    this.calibrations_ = Collections.emptyList();
                    this.bitField0_ &= -9;
                    onChanged();
                } else {
                    this.calibrationsBuilder_.clear();
                }
                return this;
            }

            public Builder removeCalibrations(int index) {
                if (this.calibrationsBuilder_ == null) {
                    ensureCalibrationsIsMutable();
                    this.calibrations_.remove(index);
                    onChanged();
                } else {
                    this.calibrationsBuilder_.remove(index);
                }
                return this;
            }

            public ChromaCalibration.Builder getCalibrationsBuilder(int index) {
                return (ChromaCalibration.Builder) getCalibrationsFieldBuilder().getBuilder(index);
            }

            public ChromaCalibrationOrBuilder getCalibrationsOrBuilder(int index) {
                if (this.calibrationsBuilder_ == null) {
                    return this.calibrations_.get(index);
                }
                return this.calibrationsBuilder_.getMessageOrBuilder(index);
            }

            public List<? extends ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList() {
                if (this.calibrationsBuilder_ != null) {
                    return this.calibrationsBuilder_.getMessageOrBuilderList();
                }
                return Collections.unmodifiableList(this.calibrations_);
            }

            public ChromaCalibration.Builder addCalibrationsBuilder() {
                return (ChromaCalibration.Builder) getCalibrationsFieldBuilder().addBuilder(ChromaCalibration.getDefaultInstance());
            }

            public ChromaCalibration.Builder addCalibrationsBuilder(int index) {
                return (ChromaCalibration.Builder) getCalibrationsFieldBuilder().addBuilder(index, ChromaCalibration.getDefaultInstance());
            }

            public List<ChromaCalibration.Builder> getCalibrationsBuilderList() {
                return getCalibrationsFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilder<ChromaCalibration, ChromaCalibration.Builder, ChromaCalibrationOrBuilder> getCalibrationsFieldBuilder() {
                if (this.calibrationsBuilder_ == null) {
                    this.calibrationsBuilder_ = new RepeatedFieldBuilder<>(this.calibrations_, (this.bitField0_ & 8) == 8, getParentForChildren(), isClean());
                    this.calibrations_ = null;
                }
                return this.calibrationsBuilder_;
            }
        }

        public static final class ChromaBatch extends GeneratedMessage implements ChromaBatchOrBuilder {
            public static final int ADJUSTMENT_METHODS_FIELD_NUMBER = 2;
            public static final int BATCH_NUMBER_FIELD_NUMBER = 1;
            public static Parser<ChromaBatch> PARSER = new AbstractParser<ChromaBatch>() {
                public ChromaBatch parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new ChromaBatch(input, extensionRegistry);
                }
            };
            private static final ChromaBatch defaultInstance = new ChromaBatch(true);
            private static final long serialVersionUID = 0;
            private List<AdjustmentMethod> adjustmentMethods_;
            private int batchNumber_;
            private int bitField0_;
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize;
            private final UnknownFieldSet unknownFields;

            public static final class Builder extends GeneratedMessage.Builder<Builder> implements ChromaBatchOrBuilder {
                private RepeatedFieldBuilder<AdjustmentMethod, AdjustmentMethod.Builder, AdjustmentMethodOrBuilder> adjustmentMethodsBuilder_;
                private List<AdjustmentMethod> adjustmentMethods_;
                private int batchNumber_;
                private int bitField0_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor;
                }

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaBatch.class, Builder.class);
                }

                private Builder() {
                    this.adjustmentMethods_ = Collections.emptyList();
                    maybeForceBuilderInitialization();
                }

                private Builder(GeneratedMessage.BuilderParent parent) {
                    super(parent);
                    this.adjustmentMethods_ = Collections.emptyList();
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if (GeneratedMessage.alwaysUseFieldBuilders) {
                        getAdjustmentMethodsFieldBuilder();
                    }
                }

                private static Builder create() {
                    return new Builder();
                }

                public Builder clear() {
                    super.clear();
                    this.batchNumber_ = 0;
                    this.bitField0_ &= -2;
                    if (this.adjustmentMethodsBuilder_ == null) {
                        this.adjustmentMethods_ = Collections.emptyList();
                        this.bitField0_ &= -3;
                    } else {
                        this.adjustmentMethodsBuilder_.clear();
                    }
                    return this;
                }

                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor;
                }

                public ChromaBatch getDefaultInstanceForType() {
                    return ChromaBatch.getDefaultInstance();
                }

                public ChromaBatch build() {
                    ChromaBatch result = buildPartial();
                    if (result.isInitialized()) {
                        return result;
                    }
                    throw newUninitializedMessageException(result);
                }

                public ChromaBatch buildPartial() {
                    ChromaBatch result = new ChromaBatch(this);
                    int from_bitField0_ = this.bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 1) == 1) {
                        to_bitField0_ = 0 | 1;
                    }
                    result.batchNumber_ = this.batchNumber_;
                    if (this.adjustmentMethodsBuilder_ == null) {
                        if ((this.bitField0_ & 2) == 2) {
                            this.adjustmentMethods_ = Collections.unmodifiableList(this.adjustmentMethods_);
                            this.bitField0_ &= -3;
                        }
                        result.adjustmentMethods_ = this.adjustmentMethods_;
                    } else {
                        result.adjustmentMethods_ = this.adjustmentMethodsBuilder_.build();
                    }
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof ChromaBatch) {
                        return mergeFrom((ChromaBatch) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public Builder mergeFrom(ChromaBatch other) {
                    if (other == ChromaBatch.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasBatchNumber()) {
                        setBatchNumber(other.getBatchNumber());
                    }
                    if (this.adjustmentMethodsBuilder_ == null) {
                        if (!other.adjustmentMethods_.isEmpty()) {
                            if (this.adjustmentMethods_.isEmpty()) {
                                this.adjustmentMethods_ = other.adjustmentMethods_;
                                this.bitField0_ &= -3;
                            } else {
                                ensureAdjustmentMethodsIsMutable();
                                this.adjustmentMethods_.addAll(other.adjustmentMethods_);
                            }
                            onChanged();
                        }
                    } else if (!other.adjustmentMethods_.isEmpty()) {
                        if (this.adjustmentMethodsBuilder_.isEmpty()) {
                            this.adjustmentMethodsBuilder_.dispose();
                            this.adjustmentMethodsBuilder_ = null;
                            this.adjustmentMethods_ = other.adjustmentMethods_;
                            this.bitField0_ &= -3;
                            this.adjustmentMethodsBuilder_ = GeneratedMessage.alwaysUseFieldBuilders ? getAdjustmentMethodsFieldBuilder() : null;
                        } else {
                            this.adjustmentMethodsBuilder_.addAllMessages(other.adjustmentMethods_);
                        }
                    }
                    mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                public final boolean isInitialized() {
                    return true;
                }

                public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    ChromaBatch parsedMessage = null;
                    try {
                        parsedMessage = ChromaBatch.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // keep whatever was read before the failure
                        parsedMessage = (ChromaBatch) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasBatchNumber() {
                    return (this.bitField0_ & 1) == 1;
                }

                public int getBatchNumber() {
                    return this.batchNumber_;
                }

                public Builder setBatchNumber(int value) {
                    this.bitField0_ |= 1;
                    this.batchNumber_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearBatchNumber() {
                    this.bitField0_ &= -2;
                    this.batchNumber_ = 0;
                    onChanged();
                    return this;
                }

                private void ensureAdjustmentMethodsIsMutable() {
                    if ((this.bitField0_ & 2) != 2) {
                        this.adjustmentMethods_ = new ArrayList<>(this.adjustmentMethods_);
                        this.bitField0_ |= 2;
                    }
                }

                public List<AdjustmentMethod> getAdjustmentMethodsList() {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        return Collections.unmodifiableList(this.adjustmentMethods_);
                    }
                    return this.adjustmentMethodsBuilder_.getMessageList();
                }

                public int getAdjustmentMethodsCount() {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        return this.adjustmentMethods_.size();
                    }
                    return this.adjustmentMethodsBuilder_.getCount();
                }

                public AdjustmentMethod getAdjustmentMethods(int index) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        return this.adjustmentMethods_.get(index);
                    }
                    return this.adjustmentMethodsBuilder_.getMessage(index);
                }

                public Builder setAdjustmentMethods(int index, AdjustmentMethod value) {
                    if (this.adjustmentMethodsBuilder_ != null) {
                        this.adjustmentMethodsBuilder_.setMessage(index, value);
                    } else if (value == null) {
                        throw new NullPointerException();
                    } else {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.set(index, value);
                        onChanged();
                    }
                    return this;
                }

                public Builder setAdjustmentMethods(int index, AdjustmentMethod.Builder builderForValue) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.set(index, builderForValue.build());
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.setMessage(index, builderForValue.build());
                    }
                    return this;
                }

                public Builder addAdjustmentMethods(AdjustmentMethod value) {
                    if (this.adjustmentMethodsBuilder_ != null) {
                        this.adjustmentMethodsBuilder_.addMessage(value);
                    } else if (value == null) {
                        throw new NullPointerException();
                    } else {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.add(value);
                        onChanged();
                    }
                    return this;
                }

                public Builder addAdjustmentMethods(int index, AdjustmentMethod value) {
                    if (this.adjustmentMethodsBuilder_ != null) {
                        this.adjustmentMethodsBuilder_.addMessage(index, value);
                    } else if (value == null) {
                        throw new NullPointerException();
                    } else {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.add(index, value);
                        onChanged();
                    }
                    return this;
                }

                public Builder addAdjustmentMethods(AdjustmentMethod.Builder builderForValue) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.add(builderForValue.build());
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.addMessage(builderForValue.build());
                    }
                    return this;
                }

                public Builder addAdjustmentMethods(int index, AdjustmentMethod.Builder builderForValue) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.add(index, builderForValue.build());
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.addMessage(index, builderForValue.build());
                    }
                    return this;
                }

                public Builder addAllAdjustmentMethods(Iterable<? extends AdjustmentMethod> values) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        ensureAdjustmentMethodsIsMutable();
                        AbstractMessageLite.Builder.addAll(values, this.adjustmentMethods_);
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.addAllMessages(values);
                    }
                    return this;
                }

                public Builder clearAdjustmentMethods() {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        this.adjustmentMethods_ = Collections.emptyList();
                        this.bitField0_ &= -3;
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.clear();
                    }
                    return this;
                }

                public Builder removeAdjustmentMethods(int index) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        ensureAdjustmentMethodsIsMutable();
                        this.adjustmentMethods_.remove(index);
                        onChanged();
                    } else {
                        this.adjustmentMethodsBuilder_.remove(index);
                    }
                    return this;
                }

                public AdjustmentMethod.Builder getAdjustmentMethodsBuilder(int index) {
                    return (AdjustmentMethod.Builder) getAdjustmentMethodsFieldBuilder().getBuilder(index);
                }

                public AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(int index) {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        return this.adjustmentMethods_.get(index);
                    }
                    return this.adjustmentMethodsBuilder_.getMessageOrBuilder(index);
                }

                public List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList() {
                    if (this.adjustmentMethodsBuilder_ != null) {
                        return this.adjustmentMethodsBuilder_.getMessageOrBuilderList();
                    }
                    return Collections.unmodifiableList(this.adjustmentMethods_);
                }

                public AdjustmentMethod.Builder addAdjustmentMethodsBuilder() {
                    return (AdjustmentMethod.Builder) getAdjustmentMethodsFieldBuilder().addBuilder(AdjustmentMethod.getDefaultInstance());
                }

                public AdjustmentMethod.Builder addAdjustmentMethodsBuilder(int index) {
                    return (AdjustmentMethod.Builder) getAdjustmentMethodsFieldBuilder().addBuilder(index, AdjustmentMethod.getDefaultInstance());
                }

                public List<AdjustmentMethod.Builder> getAdjustmentMethodsBuilderList() {
                    return getAdjustmentMethodsFieldBuilder().getBuilderList();
                }

                private RepeatedFieldBuilder<AdjustmentMethod, AdjustmentMethod.Builder, AdjustmentMethodOrBuilder> getAdjustmentMethodsFieldBuilder() {
                    if (this.adjustmentMethodsBuilder_ == null) {
                        this.adjustmentMethodsBuilder_ = new RepeatedFieldBuilder<>(this.adjustmentMethods_, (this.bitField0_ & 2) == 2, getParentForChildren(), isClean());
                        this.adjustmentMethods_ = null;
                    }
                    return this.adjustmentMethodsBuilder_;
                }
            }

            static {
                defaultInstance.initFields();
            }

            private ChromaBatch(GeneratedMessage.Builder<?> builder) {
                super(builder);
                this.memoizedSerializedSize = -1;
                this.unknownFields = builder.getUnknownFields();
            }

            private ChromaBatch(boolean noInit) {
                this.memoizedSerializedSize = -1;
                this.unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static ChromaBatch getDefaultInstance() {
                return defaultInstance;
            }

            public ChromaBatch getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private ChromaBatch(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this.memoizedSerializedSize = -1;
                initFields();
                int mutable_bitField0_ = 0;
                UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            this.bitField0_ |= 1;
                            this.batchNumber_ = input.readInt32();
                        } else if (tag == 18) {
                            if ((mutable_bitField0_ & 2) != 2) {
                                this.adjustmentMethods_ = new ArrayList<>();
                                mutable_bitField0_ |= 2;
                            }
                            this.adjustmentMethods_.add(input.readMessage(AdjustmentMethod.PARSER, extensionRegistry));
                        } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    if ((mutable_bitField0_ & 2) == 2) {
                        this.adjustmentMethods_ = Collections.unmodifiableList(this.adjustmentMethods_);
                    }
                    this.unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaBatch_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaBatch.class, Builder.class);
            }

            public Parser<ChromaBatch> getParserForType() {
                return PARSER;
            }

            public boolean hasBatchNumber() {
                return (this.bitField0_ & 1) == 1;
            }

            public int getBatchNumber() {
                return this.batchNumber_;
            }

            public List<AdjustmentMethod> getAdjustmentMethodsList() {
                return this.adjustmentMethods_;
            }

            public List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList() {
                return this.adjustmentMethods_;
            }

            public int getAdjustmentMethodsCount() {
                return this.adjustmentMethods_.size();
            }

            public AdjustmentMethod getAdjustmentMethods(int index) {
                return this.adjustmentMethods_.get(index);
            }

            public AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(int index) {
                return this.adjustmentMethods_.get(index);
            }

            private void initFields() {
                this.batchNumber_ = 0;
                this.adjustmentMethods_ = Collections.emptyList();
            }

            public final boolean isInitialized() {
                int isInitialized = this.memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }
                this.memoizedIsInitialized = 1;
                return true;
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((this.bitField0_ & 1) == 1) {
                    output.writeInt32(1, this.batchNumber_);
                }
                int i = 0;
                while (i < this.adjustmentMethods_.size()) {
                    output.writeMessage(2, this.adjustmentMethods_.get(i));
                    i++;
                }
                getUnknownFields().writeTo(output);
            }

            public int getSerializedSize() {
                int memoized = this.memoizedSerializedSize;
                if (memoized != -1) {
                    return memoized;
                }
                int size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size = 0 + CodedOutputStream.computeInt32Size(1, this.batchNumber_);
                }
                for (int i = 0; i < this.adjustmentMethods_.size(); i++) {
                    size += CodedOutputStream.computeMessageSize(2, this.adjustmentMethods_.get(i));
                }
                int total = size + getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = total;
                return total;
            }

            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static ChromaBatch parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ChromaBatch parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ChromaBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ChromaBatch parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ChromaBatch parseFrom(InputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static ChromaBatch parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static ChromaBatch parseDelimitedFrom(InputStream input) throws IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static ChromaBatch parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static ChromaBatch parseFrom(CodedInputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static ChromaBatch parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder(ChromaBatch prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
                return new Builder(parent);
            }
        }

        public interface ChromaBatchOrBuilder extends MessageOrBuilder {
            AdjustmentMethod getAdjustmentMethods(int i);

            int getAdjustmentMethodsCount();

            List<AdjustmentMethod> getAdjustmentMethodsList();

            AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(int i);

            List<? extends AdjustmentMethodOrBuilder> getAdjustmentMethodsOrBuilderList();

            int getBatchNumber();

            boolean hasBatchNumber();
        }

        public static final class ChromaCalibration extends GeneratedMessage implements ChromaCalibrationOrBuilder {
            public static final int BATCH_FIELD_NUMBER = 5;
            public static final int CAL_COLOR_SET_NAME_FIELD_NUMBER = 3;
            public static final int CAL_COLOR_SET_REFERENCE_DATA_JSON_FIELD_NUMBER = 4;
            public static final int DATA_JSON_FIELD_NUMBER = 1;
            public static final int PRIORITY_FIELD_NUMBER = 2;
            public static Parser<ChromaCalibration> PARSER = new AbstractParser<ChromaCalibration>() {
                public ChromaCalibration parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new ChromaCalibration(input, extensionRegistry);
                }
            };
            private static final ChromaCalibration defaultInstance = new ChromaCalibration(true);
            private static final long serialVersionUID = 0;
            private ChromaBatch batch_;
            private int bitField0_;
            private Object calColorSetName_;
            private Object calColorSetReferenceDataJson_;
            private Object dataJson_;
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize;
            private int priority_;
            private final UnknownFieldSet unknownFields;

            public static final class Builder extends GeneratedMessage.Builder<Builder> implements ChromaCalibrationOrBuilder {
                private SingleFieldBuilder<ChromaBatch, ChromaBatch.Builder, ChromaBatchOrBuilder> batchBuilder_;
                private ChromaBatch batch_;
                private int bitField0_;
                private Object calColorSetName_;
                private Object calColorSetReferenceDataJson_;
                private Object dataJson_;
                private int priority_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor;
                }

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaCalibration.class, Builder.class);
                }

                private Builder() {
                    this.dataJson_ = "";
                    this.calColorSetName_ = "";
                    this.calColorSetReferenceDataJson_ = "";
                    this.batch_ = ChromaBatch.getDefaultInstance();
                    maybeForceBuilderInitialization();
                }

                private Builder(GeneratedMessage.BuilderParent parent) {
                    super(parent);
                    this.dataJson_ = "";
                    this.calColorSetName_ = "";
                    this.calColorSetReferenceDataJson_ = "";
                    this.batch_ = ChromaBatch.getDefaultInstance();
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if (GeneratedMessage.alwaysUseFieldBuilders) {
                        getBatchFieldBuilder();
                    }
                }

                private static Builder create() {
                    return new Builder();
                }

                public Builder clear() {
                    super.clear();
                    this.dataJson_ = "";
                    this.bitField0_ &= -2;
                    this.priority_ = 0;
                    this.bitField0_ &= -3;
                    this.calColorSetName_ = "";
                    this.bitField0_ &= -5;
                    this.calColorSetReferenceDataJson_ = "";
                    this.bitField0_ &= -9;
                    if (this.batchBuilder_ == null) {
                        this.batch_ = ChromaBatch.getDefaultInstance();
                    } else {
                        this.batchBuilder_.clear();
                    }
                    this.bitField0_ &= -17;
                    return this;
                }

                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor;
                }

                public ChromaCalibration getDefaultInstanceForType() {
                    return ChromaCalibration.getDefaultInstance();
                }

                public ChromaCalibration build() {
                    ChromaCalibration result = buildPartial();
                    if (result.isInitialized()) {
                        return result;
                    }
                    throw newUninitializedMessageException(result);
                }

                public ChromaCalibration buildPartial() {
                    ChromaCalibration result = new ChromaCalibration(this);
                    int from_bitField0_ = this.bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 1) == 1) {
                        to_bitField0_ = 0 | 1;
                    }
                    result.dataJson_ = this.dataJson_;
                    if ((from_bitField0_ & 2) == 2) {
                        to_bitField0_ |= 2;
                    }
                    result.priority_ = this.priority_;
                    if ((from_bitField0_ & 4) == 4) {
                        to_bitField0_ |= 4;
                    }
                    result.calColorSetName_ = this.calColorSetName_;
                    if ((from_bitField0_ & 8) == 8) {
                        to_bitField0_ |= 8;
                    }
                    result.calColorSetReferenceDataJson_ = this.calColorSetReferenceDataJson_;
                    if ((from_bitField0_ & 16) == 16) {
                        to_bitField0_ |= 16;
                    }
                    if (this.batchBuilder_ == null) {
                        result.batch_ = this.batch_;
                    } else {
                        result.batch_ = this.batchBuilder_.build();
                    }
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof ChromaCalibration) {
                        return mergeFrom((ChromaCalibration) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public Builder mergeFrom(ChromaCalibration other) {
                    if (other == ChromaCalibration.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasDataJson()) {
                        this.bitField0_ |= 1;
                        this.dataJson_ = other.dataJson_;
                        onChanged();
                    }
                    if (other.hasPriority()) {
                        setPriority(other.getPriority());
                    }
                    if (other.hasCalColorSetName()) {
                        this.bitField0_ |= 4;
                        this.calColorSetName_ = other.calColorSetName_;
                        onChanged();
                    }
                    if (other.hasCalColorSetReferenceDataJson()) {
                        this.bitField0_ |= 8;
                        this.calColorSetReferenceDataJson_ = other.calColorSetReferenceDataJson_;
                        onChanged();
                    }
                    if (other.hasBatch()) {
                        mergeBatch(other.getBatch());
                    }
                    mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                public final boolean isInitialized() {
                    return true;
                }

                public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    ChromaCalibration parsedMessage = null;
                    try {
                        parsedMessage = ChromaCalibration.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // keep whatever was read before the failure
                        parsedMessage = (ChromaCalibration) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasDataJson() {
                    return (this.bitField0_ & 1) == 1;
                }

                public String getDataJson() {
                    Object ref = this.dataJson_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.dataJson_ = s;
                    return s;
                }

                public ByteString getDataJsonBytes() {
                    Object ref = this.dataJson_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.dataJson_ = b;
                    return b;
                }

                public Builder setDataJson(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 1;
                    this.dataJson_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearDataJson() {
                    this.bitField0_ &= -2;
                    this.dataJson_ = ChromaCalibration.getDefaultInstance().getDataJson();
                    onChanged();
                    return this;
                }

                public Builder setDataJsonBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 1;
                    this.dataJson_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasPriority() {
                    return (this.bitField0_ & 2) == 2;
                }

                public int getPriority() {
                    return this.priority_;
                }

                public Builder setPriority(int value) {
                    this.bitField0_ |= 2;
                    this.priority_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearPriority() {
                    this.bitField0_ &= -3;
                    this.priority_ = 0;
                    onChanged();
                    return this;
                }

                public boolean hasCalColorSetName() {
                    return (this.bitField0_ & 4) == 4;
                }

                public String getCalColorSetName() {
                    Object ref = this.calColorSetName_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.calColorSetName_ = s;
                    return s;
                }

                public ByteString getCalColorSetNameBytes() {
                    Object ref = this.calColorSetName_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.calColorSetName_ = b;
                    return b;
                }

                public Builder setCalColorSetName(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 4;
                    this.calColorSetName_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearCalColorSetName() {
                    this.bitField0_ &= -5;
                    this.calColorSetName_ = ChromaCalibration.getDefaultInstance().getCalColorSetName();
                    onChanged();
                    return this;
                }

                public Builder setCalColorSetNameBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 4;
                    this.calColorSetName_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasCalColorSetReferenceDataJson() {
                    return (this.bitField0_ & 8) == 8;
                }

                public String getCalColorSetReferenceDataJson() {
                    Object ref = this.calColorSetReferenceDataJson_;
                    if (ref instanceof String) {
                        return (String) ref;
                    }
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (!bs.isValidUtf8()) {
                        return s;
                    }
                    this.calColorSetReferenceDataJson_ = s;
                    return s;
                }

                public ByteString getCalColorSetReferenceDataJsonBytes() {
                    Object ref = this.calColorSetReferenceDataJson_;
                    if (!(ref instanceof String)) {
                        return (ByteString) ref;
                    }
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.calColorSetReferenceDataJson_ = b;
                    return b;
                }

                public Builder setCalColorSetReferenceDataJson(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 8;
                    this.calColorSetReferenceDataJson_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearCalColorSetReferenceDataJson() {
                    this.bitField0_ &= -9;
                    this.calColorSetReferenceDataJson_ = ChromaCalibration.getDefaultInstance().getCalColorSetReferenceDataJson();
                    onChanged();
                    return this;
                }

                public Builder setCalColorSetReferenceDataJsonBytes(ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 8;
                    this.calColorSetReferenceDataJson_ = value;
                    onChanged();
                    return this;
                }

                public boolean hasBatch() {
                    return (this.bitField0_ & 16) == 16;
                }

                public ChromaBatch getBatch() {
                    if (this.batchBuilder_ == null) {
                        return this.batch_;
                    }
                    return this.batchBuilder_.getMessage();
                }

                public Builder setBatch(ChromaBatch value) {
                    if (this.batchBuilder_ != null) {
                        this.batchBuilder_.setMessage(value);
                    } else if (value == null) {
                        throw new NullPointerException();
                    } else {
                        this.batch_ = value;
                        onChanged();
                    }
                    this.bitField0_ |= 16;
                    return this;
                }

                public Builder setBatch(ChromaBatch.Builder builderForValue) {
                    if (this.batchBuilder_ == null) {
                        this.batch_ = builderForValue.build();
                        onChanged();
                    } else {
                        this.batchBuilder_.setMessage(builderForValue.build());
                    }
                    this.bitField0_ |= 16;
                    return this;
                }

                public Builder mergeBatch(ChromaBatch value) {
                    if (this.batchBuilder_ == null) {
                        if ((this.bitField0_ & 16) != 16 || this.batch_ == ChromaBatch.getDefaultInstance()) {
                            this.batch_ = value;
                        } else {
                            this.batch_ = ChromaBatch.newBuilder(this.batch_).mergeFrom(value).buildPartial();
                        }
                        onChanged();
                    } else {
                        this.batchBuilder_.mergeFrom(value);
                    }
                    this.bitField0_ |= 16;
                    return this;
                }

                public Builder clearBatch() {
                    if (this.batchBuilder_ == null) {
                        this.batch_ = ChromaBatch.getDefaultInstance();
                        onChanged();
                    } else {
                        this.batchBuilder_.clear();
                    }
                    this.bitField0_ &= -17;
                    return this;
                }

                public ChromaBatch.Builder getBatchBuilder() {
                    this.bitField0_ |= 16;
                    onChanged();
                    return (ChromaBatch.Builder) getBatchFieldBuilder().getBuilder();
                }

                public ChromaBatchOrBuilder getBatchOrBuilder() {
                    if (this.batchBuilder_ != null) {
                        return this.batchBuilder_.getMessageOrBuilder();
                    }
                    return this.batch_;
                }

                private SingleFieldBuilder<ChromaBatch, ChromaBatch.Builder, ChromaBatchOrBuilder> getBatchFieldBuilder() {
                    if (this.batchBuilder_ == null) {
                        this.batchBuilder_ = new SingleFieldBuilder<>(getBatch(), getParentForChildren(), isClean());
                        this.batch_ = null;
                    }
                    return this.batchBuilder_;
                }
            }

            static {
                defaultInstance.initFields();
            }

            private ChromaCalibration(GeneratedMessage.Builder<?> builder) {
                super(builder);
                this.memoizedSerializedSize = -1;
                this.unknownFields = builder.getUnknownFields();
            }

            private ChromaCalibration(boolean noInit) {
                this.memoizedSerializedSize = -1;
                this.unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static ChromaCalibration getDefaultInstance() {
                return defaultInstance;
            }

            public ChromaCalibration getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private ChromaCalibration(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this.memoizedSerializedSize = -1;
                initFields();
                UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            this.bitField0_ |= 1;
                            this.dataJson_ = input.readBytes();
                        } else if (tag == 16) {
                            this.bitField0_ |= 2;
                            this.priority_ = input.readInt32();
                        } else if (tag == 26) {
                            this.bitField0_ |= 4;
                            this.calColorSetName_ = input.readBytes();
                        } else if (tag == 34) {
                            this.bitField0_ |= 8;
                            this.calColorSetReferenceDataJson_ = input.readBytes();
                        } else if (tag == 42) {
                            ChromaBatch.Builder subBuilder = null;
                            if ((this.bitField0_ & 16) == 16) {
                                subBuilder = this.batch_.toBuilder();
                            }
                            this.batch_ = input.readMessage(ChromaBatch.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.batch_);
                                this.batch_ = subBuilder.buildPartial();
                            }
                            this.bitField0_ |= 16;
                        } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_ChromaCalibration_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaCalibration.class, Builder.class);
            }

            public Parser<ChromaCalibration> getParserForType() {
                return PARSER;
            }

            public boolean hasDataJson() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getDataJson() {
                Object ref = this.dataJson_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.dataJson_ = s;
                return s;
            }

            public ByteString getDataJsonBytes() {
                Object ref = this.dataJson_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.dataJson_ = b;
                return b;
            }

            public boolean hasPriority() {
                return (this.bitField0_ & 2) == 2;
            }

            public int getPriority() {
                return this.priority_;
            }

            public boolean hasCalColorSetName() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getCalColorSetName() {
                Object ref = this.calColorSetName_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.calColorSetName_ = s;
                return s;
            }

            public ByteString getCalColorSetNameBytes() {
                Object ref = this.calColorSetName_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.calColorSetName_ = b;
                return b;
            }

            public boolean hasCalColorSetReferenceDataJson() {
                return (this.bitField0_ & 8) == 8;
            }

            public String getCalColorSetReferenceDataJson() {
                Object ref = this.calColorSetReferenceDataJson_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (!bs.isValidUtf8()) {
                    return s;
                }
                this.calColorSetReferenceDataJson_ = s;
                return s;
            }

            public ByteString getCalColorSetReferenceDataJsonBytes() {
                Object ref = this.calColorSetReferenceDataJson_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.calColorSetReferenceDataJson_ = b;
                return b;
            }

            public boolean hasBatch() {
                return (this.bitField0_ & 16) == 16;
            }

            public ChromaBatch getBatch() {
                return this.batch_;
            }

            public ChromaBatchOrBuilder getBatchOrBuilder() {
                return this.batch_;
            }

            private void initFields() {
                this.dataJson_ = "";
                this.priority_ = 0;
                this.calColorSetName_ = "";
                this.calColorSetReferenceDataJson_ = "";
                this.batch_ = ChromaBatch.getDefaultInstance();
            }

            public final boolean isInitialized() {
                int isInitialized = this.memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }
                this.memoizedIsInitialized = 1;
                return true;
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((this.bitField0_ & 1) == 1) {
                    output.writeBytes(1, getDataJsonBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    output.writeInt32(2, this.priority_);
                }
                if ((this.bitField0_ & 4) == 4) {
                    output.writeBytes(3, getCalColorSetNameBytes());
                }
                if ((this.bitField0_ & 8) == 8) {
                    output.writeBytes(4, getCalColorSetReferenceDataJsonBytes());
                }
                if ((this.bitField0_ & 16) == 16) {
                    output.writeMessage(5, this.batch_);
                }
                getUnknownFields().writeTo(output);
            }

            public int getSerializedSize() {
                int memoized = this.memoizedSerializedSize;
                if (memoized != -1) {
                    return memoized;
                }
                int size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size = 0 + CodedOutputStream.computeBytesSize(1, getDataJsonBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeInt32Size(2, this.priority_);
                }
                if ((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeBytesSize(3, getCalColorSetNameBytes());
                }
                if ((this.bitField0_ & 8) == 8) {
                    size += CodedOutputStream.computeBytesSize(4, getCalColorSetReferenceDataJsonBytes());
                }
                if ((this.bitField0_ & 16) == 16) {
                    size += CodedOutputStream.computeMessageSize(5, this.batch_);
                }
                int total = size + getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = total;
                return total;
            }

            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static ChromaCalibration parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ChromaCalibration parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ChromaCalibration parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(InputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static ChromaCalibration parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static ChromaCalibration parseDelimitedFrom(InputStream input) throws IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static ChromaCalibration parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static ChromaCalibration parseFrom(CodedInputStream input) throws IOException {
                return PARSER.parseFrom(input);
            }

            public static ChromaCalibration parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder(ChromaCalibration prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
                return new Builder(parent);
            }
        }

        public interface ChromaCalibrationOrBuilder extends MessageOrBuilder {
            ChromaBatch getBatch();

            ChromaBatchOrBuilder getBatchOrBuilder();

            String getCalColorSetName();

            ByteString getCalColorSetNameBytes();

            String getCalColorSetReferenceDataJson();

            ByteString getCalColorSetReferenceDataJsonBytes();

            String getDataJson();

            ByteString getDataJsonBytes();

            int getPriority();

            boolean hasBatch();

            boolean hasCalColorSetName();

            boolean hasCalColorSetReferenceDataJson();

            boolean hasDataJson();

            boolean hasPriority();
        }

        static {
            defaultInstance.initFields();
        }

        private ChromaDevice(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ChromaDevice(boolean noInit) {
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ChromaDevice getDefaultInstance() {
            return defaultInstance;
        }

        public ChromaDevice getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ChromaDevice(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedSerializedSize = -1;
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 10) {
                        this.bitField0_ |= 1;
                        this.serial_ = input.readBytes();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        this.chromaModel_ = input.readBytes();
                    } else if (tag == 24) {
                        this.bitField0_ |= 4;
                        this.updatedAt_ = input.readInt32();
                    } else if (tag == 42) {
                        if ((mutable_bitField0_ & 8) != 8) {
                            this.calibrations_ = new ArrayList<>();
                            mutable_bitField0_ |= 8;
                        }
                        this.calibrations_.add(input.readMessage(ChromaCalibration.PARSER, extensionRegistry));
                    } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                if ((mutable_bitField0_ & 8) == 8) {
                    this.calibrations_ = Collections.unmodifiableList(this.calibrations_);
                }
                this.unknownFields = unknownFieldsBuilder.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return InternalChromaDeviceMessage.internal_static_ChromaDeviceProto_ChromaDevice_fieldAccessorTable.ensureFieldAccessorsInitialized(ChromaDevice.class, Builder.class);
        }

        public Parser<ChromaDevice> getParserForType() {
            return PARSER;
        }

        public boolean hasSerial() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getSerial() {
            Object ref = this.serial_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (!bs.isValidUtf8()) {
                return s;
            }
            this.serial_ = s;
            return s;
        }

        public ByteString getSerialBytes() {
            Object ref = this.serial_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.serial_ = b;
            return b;
        }

        public boolean hasChromaModel() {
            return (this.bitField0_ & 2) == 2;
        }

        public String getChromaModel() {
            Object ref = this.chromaModel_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (!bs.isValidUtf8()) {
                return s;
            }
            this.chromaModel_ = s;
            return s;
        }

        public ByteString getChromaModelBytes() {
            Object ref = this.chromaModel_;
            if (!(ref instanceof String)) {
                return (ByteString) ref;
            }
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.chromaModel_ = b;
            return b;
        }

        public boolean hasUpdatedAt() {
            return (this.bitField0_ & 4) == 4;
        }

        public int getUpdatedAt() {
            return this.updatedAt_;
        }

        public List<ChromaCalibration> getCalibrationsList() {
            return this.calibrations_;
        }

        public List<? extends ChromaCalibrationOrBuilder> getCalibrationsOrBuilderList() {
            return this.calibrations_;
        }

        public int getCalibrationsCount() {
            return this.calibrations_.size();
        }

        public ChromaCalibration getCalibrations(int index) {
            return this.calibrations_.get(index);
        }

        public ChromaCalibrationOrBuilder getCalibrationsOrBuilder(int index) {
            return this.calibrations_.get(index);
        }

        private void initFields() {
            this.serial_ = "";
            this.chromaModel_ = "";
            this.updatedAt_ = 0;
            this.calibrations_ = Collections.emptyList();
        }

        public final boolean isInitialized() {
            int isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, getSerialBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, getChromaModelBytes());
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeInt32(3, this.updatedAt_);
            }
            for (int i = 0; i < this.calibrations_.size(); i++) {
                output.writeMessage(5, this.calibrations_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int memoized = this.memoizedSerializedSize;
            if (memoized != -1) {
                return memoized;
            }
            int size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeBytesSize(1, getSerialBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, getChromaModelBytes());
            }
            if ((this.bitField0_ & 4) == 4) {
                size += CodedOutputStream.computeInt32Size(3, this.updatedAt_);
            }
            for (int i = 0; i < this.calibrations_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(5, this.calibrations_.get(i));
            }
            int total = size + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = total;
            return total;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ChromaDevice parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ChromaDevice parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ChromaDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ChromaDevice parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ChromaDevice parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ChromaDevice parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ChromaDevice parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ChromaDevice parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ChromaDevice parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ChromaDevice parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ChromaDevice prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }
    }
}
