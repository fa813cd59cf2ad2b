package app.request;

/**
 * BaseBuilder 的 final 子类，以自身类型作为 BaseBuilder 的返回值类型参数
 */
public final class TranscodeBuilder<TranscodeType> extends BaseBuilder<TranscodeBuilder<TranscodeType>, TranscodeType> {

}
