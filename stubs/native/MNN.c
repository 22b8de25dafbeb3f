/*
 * Stand-in for libMNN.so, Alibaba's MNN inference runtime. LlmEngine loads it before its JNI glue
 * (liblocalai_llm, stood in by localai_llm.c), which here needs nothing from it, so it is empty.
 */
