-- version 1
-- ml.lua: the script library every effect script loads (loadfile('ml.lua')).
-- Placeholder: the native engine is not part of this build; its stand-in (stubs/engine) runs
-- the functions named below with plain image code and only checks that this file loads.
ml = ml or {}
-- ml.test(), ml.watermark(), ml.painnt_frame(), ml.resizeAndTrimFile()
