-- version 1
-- ml.lua as the local server (stubs/server) serves it at /cdn/lua/ml.lua: the script library
-- every effect script loads. The native engine is not part of this build; its stand-in
-- (stubs/engine) runs the functions named here with plain image code.
ml = ml or {}
-- ml.test(), ml.watermark(), ml.painnt_frame(), ml.resizeAndTrimFile(), ml.painnt_style()
